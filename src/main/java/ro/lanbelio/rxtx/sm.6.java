package ro.lanbelio.rxtx;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;

public class sm {
    private static sm mostCurrent = new sm();

public static byte[] _lastpacket = null;
public static byte[] _packetbuffer = null;
public static boolean _isready = false;
public static String _pkt_cat = "";
public static ByteConverter _bc = null;
public static StringUtils _stringutils = null;

public static String _logdebug(BA ba, String _s) throws Exception{
mostCurrent._psmodule._writelog(ba, _s);
return "";
}

public static String _setpollingpaused(BA ba, boolean _b) throws Exception{
if (_b) {
mostCurrent.mainModule._pollingpaused = true;
if (_getconnectionmode(ba).equals("")) {
_writeraw(ba, "POLLINGPAUSE=ON", _pkt_cat);
 }
 }else {
mostCurrent.mainModule._pollingpaused = false;
if (_getconnectionmode(ba).equals("")) {
_writeraw(ba, "POLLINGPAUSE=OFF", _pkt_cat);
 }
 }
return "";
}

public static String  _process_globals() throws Exception{
_lastpacket = new byte[0];
_packetbuffer = new byte[0];
_isready = false;
_pkt_cat = main._makepacket(new byte[]{}, 391000);
_bc = new ByteConverter();
_stringutils = new StringUtils();
return "";
}

public static String _getradiobrand(BA ba) throws Exception{
return BA.ObjectToString(mostCurrent.mainModule._settings.GetDefault((Object)("RADIOBRAND"),(Object)("")));
}

public static String _getradiomodel(BA ba) throws Exception{
return BA.ObjectToString(mostCurrent.mainModule._settings.GetDefault((Object)("RADIOMODEL"),(Object)("")));
}

public static String _re_dim_pk(BA ba, int _sz) throws Exception{
_packetbuffer = new byte[_sz];
return "";
}

public static String _readallparameters(BA ba) throws Exception{
_logdebug(ba, "read all parameters");
if (mostCurrent.mainModule._commandlist.IndexOf((Object)("FREQ=READ"))<0) {
mostCurrent.mainModule._commandlist.Add((Object)("FREQ=READ"));
 }
if (mostCurrent.mainModule._pendingcommands.IsInitialized()) {
if (mostCurrent.mainModule._pendingcommands.getSize()>0) {
final BA.IterableList pending = mostCurrent.mainModule._pendingcommands;
final int pendingCount = pending.getSize();
for (int index = 0; index < pendingCount; index++){
String _p = BA.ObjectToString(pending.Get(index));
_setparameter(ba, _p, "READ");
 }
 }
 }
return "";
}

// Replaces the character at the given offset from the end of source with sub
public static String  _replacefromend(BA ba, String _source,int _offset,String _sub) throws Exception{
if (_offset>=0 && _offset<=_source.length()-1) {
final int _pt = _source.length()-_offset;
StringBuilderWrapper _chars = new StringBuilderWrapper();
_chars.Initialize();
_chars.Append(_source);
_chars.Remove(_pt-1,_pt);
_chars.Insert(_pt-1,_sub);
_source = _chars.ToString();
 }
return _source;
}

public static String  _sendhexcommand(BA ba, String _s) throws Exception{
if (_s.length()<2) {
return "";
 }
if (_s.length()==10 && _s.toLowerCase().endsWith("") && _isft8x7_like(ba)) {
_notifymain(ba, "You are trying to send a forbidden command!",Colors.Yellow);
return "";
 }
if (_ishexstring(ba, _s)) {
_logdebug(ba, "sending hex data: "+_s);
if (!mostCurrent.mainModule._txprefix.trim().equals("") && !mostCurrent.mainModule._txsuffix.trim().equals("")) {
mostCurrent.mainModule._txqueue.Add((Object)(_s));
 }
if (mostCurrent.mainModule._settings.GetDefault((Object)("CONNMODE"),(Object)("")).equals((Object)("USB"))) {
mostCurrent._catsrv._usbserial.Write(_bc.HexToBytes(_s));
 }else {
mostCurrent._catsrv._asyncstreams.Write(_bc.HexToBytes(_s));
 }
_sendtxpulse(ba);
 }else {
_logdebug(ba, "sending non hex data: "+_s);
 }
return "";
}

public static String  _setparameter(BA ba, String _param,String _newvalue) throws Exception{
if (Common.Not(mostCurrent.mainModule._isconnected)) {
return "";
 }
if (mostCurrent.mainModule._settings.GetDefault((Object)("CONN_MODE"),(Object)("NONE")).equals((Object)(""))) {
mostCurrent.mainModule._connectionstate = 0;
 }
if (_newvalue.equals("READ") == false) {
_setlabel(ba, _param,_newvalue);
mostCurrent.mainModule._parametervalues.Put((Object)(_param),(Object)(_newvalue));
 }
if (_getconnectionmode(ba).equals("")) {
_sendtxpulse(ba);
final String _s = _param+"="+_newvalue;
_writeraw(ba, _s,_pkt_cat);
if (_newvalue.equals("READ") == false && _param.equals("FREQ")) {
mostCurrent.mainModule._pollingpaused = true;
mostCurrent.mainModule._freqindex = 0;
mostCurrent.mainModule._polltimer.setEnabled(true);
 }
 }else if(_param.equals("") && _newvalue.equals("READ") == false) {
if (_getconnectionmode(ba).equals("USB")) {
if (!mostCurrent.mainModule._settings.GetDefault((Object)("PTTLINE"),(Object)("")).equals("")) {
if (_newvalue.equals("OFF")) {
Common.CallSubNew(ba.processBA != null ? ba.processBA : ba,"","");
 }else if(_newvalue.equals("")) {
Common.CallSubNew(ba.processBA != null ? ba.processBA : ba,"","");
 }
return "";
 }
 }
if (mostCurrent.mainModule._commandlist.IndexOf((Object)(_param+"="+_newvalue))<0) {
mostCurrent.mainModule._commandlist.Add((Object)(_param+"="+_newvalue));
 }
 }else {
if (mostCurrent.mainModule._commandlist.IndexOf((Object)(_param+"="+_newvalue))<0) {
mostCurrent.mainModule._commandlist.Add((Object)(_param+"="+_newvalue));
 }
 }
return "";
}

public static String  _setlabel(BA ba, String _param,String _newvalue) throws Exception{
BA callerBA = ba.processBA == null ? ba : ba.processBA;
Common.CallSubNew3(callerBA,mostCurrent.mainModule.getObject(),"Set_Label",_param,_newvalue);
if (_issuspended(ba)) {
if (Common.Not(mostCurrent.mainModule._pollingpaused)) {
BA serviceBA = ba.processBA != null ? ba.processBA : ba;
Common.CallSubNew3(serviceBA,mostCurrent._catsrv.getObject(),"Send_Label",_param,_newvalue);
 }
 }
return "";
}

public static List  _padlist(BA ba, List _l,int _size) throws Exception{
List _p = new List();
_p.Initialize();
final int itemCount = _l.getSize();
for (int index = 0; index < itemCount; index++){
_p.Add((Object)(BA.ObjectToString(_l.Get(index))));
 }
if (_p.getSize()<_size) {
while (_p.getSize()<_size) {
_p.Add((Object)(" "));
 }
 }else if(_p.getSize()>_size) {
while (_p.getSize()>_size) {
_p.RemoveAt(_p.getSize()-1);
 }
 }
return _p;
}

public static String  _notifymain(BA ba, String _msg,int _c) throws Exception{
Common.CallSubNew3(ba.processBA != null ? ba.processBA : ba,"Main","",_msg,(Object)(_c));
return "";
}

public static String  _tohexwithseparator(BA ba, String _str,String _sep) throws Exception{
final String _hexvalue = _bc.HexFromBytes(_bc.StringToBytes(_str,"UTF-8"));
String _s = "";
if (_sep.equals("")) {
return _hexvalue;
 }
for (int _i = 0; _i < _hexvalue.length()-1; _i = _i + 2) {
if (_i>0) {
_s = _s+_sep;
 }
_s = _s+_hexvalue.substring(_i,_i+2);
 }
return _s;
}

public static String  _sendtxpulse(BA ba) throws Exception{
BA callerBA = ba.processBA != null ? ba.processBA : ba;
Common.CallSubNew(callerBA,mostCurrent.mainModule.getObject(),"Tx_Pulse");
return "";
}

public static boolean  _isconfigempty(BA ba) throws Exception{
if (mostCurrent.mainModule._settings.GetDefault((Object)(""),(Object)("")).equals("")) {
return true;
 }
return false;
}

public static String  _writeraw(BA ba, String _pkt,String _reply) throws Exception{
if (mostCurrent._catsrv._asyncstreams.IsInitialized() && mostCurrent.mainModule._isconnected==Common.True) {
if (mostCurrent.mainModule._sendenabled) {
mostCurrent._catsrv._asyncstreams.Write(_prefixhexbytes(ba, _bc.StringToBytes(_pkt,"UTF-8"),_reply));
 }
 }
return "";
}

// Converts a signed byte to its unsigned value (0..255)
public static int _unsignedbyte(BA ba, byte _b) throws Exception{
if (_b >= 0) {
return _b;
 }
return _b + 256;
}

public static boolean _issuspended(BA ba) throws Exception{
return false;
}

public static class ResumableSub_CatLoopV4 extends BA.ResumableSub {
main._parameterandvalue[] paramGroupA;
main._parameterandvalue[] paramGroupB;
int paramGroupLenA;
int paramGroupLenB;
int paramIndexA;
int paramIndexB;
String _cmd = "";
String _hex = "";
String _s = "";
String _t = "";
String _param = "";
String _meter = "";
String _val = "";
String _addr = "";
String _bin = "";
int _start = 0;
int _bits = 0;
long _itimeout = 0L;
String _brd = "";
int _idxparameter = 0;
main._parameterandvalue[] _pav = null;
main._parameterandvalue _pv = null;
List _lst = null;
List _lst2 = null;
String _p = "";
sm parent;
BA _ba;

public ResumableSub_CatLoopV4(sm parent, BA ba) {
this.parent = parent;
_ba = ba;
}
}
}
