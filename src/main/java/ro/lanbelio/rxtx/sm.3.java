package ro.lanbelio.rxtx;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.objects.collections.List;

public class sm {
	private static sm mostCurrent = new sm();

// Decodes the raw answer data of a command using the pattern stored in the preferences as "PAT_" + cmd.
public static main._parameterandvalue[] decodeParameters(BA ba,String _cmd,String _data) throws Exception{
main._parameterandvalue[] _values = null;
String _dat = _data;
try {
List _list = new List();
new List();
_list.Initialize();
// Failure result: a single entry named "err" with an empty value, returned on an empty pattern or
// a header mismatch.
main._parameterandvalue[] _results = new main._parameterandvalue[1];
_results[0] = new main._parameterandvalue();
// On an exception the method returns _values, which is this empty array unless the failure comes
// after the final array is built.
_values = new main._parameterandvalue[0];
_results[0].Name = "err";
_results[0].Value = "";
_list.Initialize();
String _pat = BA.ObjectToString(main.mainPrefs.GetDefault("PAT_"+_cmd,""));
// a pattern starting with "$" points to another pattern
if (_pat.startsWith("$")) {
// Only one level of indirection is followed: the whole "$..." pattern is used as the preference
// key.
_pat = BA.ObjectToString(main.mainPrefs.GetDefault(_pat,""));
}
if (_pat.startsWith("[")) {
if (_pat.contains("]")) {
// A bracketed prefix up to the first "]" is dropped before the pattern is split.
_pat = _pat.substring(_pat.indexOf("]")+1);
}
}
if (_pat.equals("")) return _results;
List _vals = splitToList(ba,_pat,",");
int _k = _vals.getSize()-1;
String _order = "";
String _digits = "";
String _sign = "";
String _fieldval = "";
main._parameterandvalue _param = null;
int _reversed = 1;
int _flen = 0;
for (int _i = 0; _i <= _k; _i++) {
String _vl = BA.ObjectToString(_vals.Get(_i));
if (_vl.toUpperCase().equals("<A>")) {
// The radio address then counts as a header that must match the data.
_vl = getRadioAddress(ba).toUpperCase();
}
_param = new main._parameterandvalue();
// bitfield patterns are decoded separately
if (_vl.startsWith("<B;")) {
// Values collected so far are dropped; the remaining data goes to bitfield decoding.
return decodeBitfieldParameters(ba,_cmd,_dat);
}
// fixed header: text (<S...>) or hex value, must match the start of the data
if (_vl.startsWith("<S") || isHexString(ba,_vl)) {
if (_vl.startsWith("<S")) {
_vl = stringToHex(ba,_vl.replace("<S","").replace(">",""),"").replace(",","");
}
if (!_dat.startsWith(_vl)) {
return _results;
}
// Data is hex text, two characters per byte. The last part is never consumed, so later fields read
// it again instead of an empty string.
if (_dat.length()>_vl.length()) {
_dat = _dat.substring(_vl.length());
}
continue;
}
// "XX" skips one byte
if (_vl.toUpperCase().equals("XX") && _dat.length()>2) {
_dat = _dat.substring(2);
continue;
}
if (!_vl.startsWith("{")) {
if (_vl.startsWith("<D")) {
// <D adds two order characters per entry and <C adds one. _reversed records which kind came last
// and selects the rebuild at the end.
_order = _order+_vl.substring(_vl.indexOf("<D")+2).substring(0,2);
_digits = _digits+_dat.substring(0,2);
if (_dat.length()>2) {
_dat = _dat.substring(2);
}
_reversed = 1;
continue;
}
if (!_vl.startsWith("<C")) {
continue;
}
_order = _order+_vl.substring(_vl.indexOf("<C")+2).substring(0,1);
_digits = _digits+_dat.substring(0,2);
if (_dat.length()>2) {
_dat = _dat.substring(2);
}
_reversed = 0;
continue;
}
String _keysign = "-";
_sign = "+";
if (!_vl.contains(":")) {
// value list for the command itself: {key=value;key=value;...}
_param = new main._parameterandvalue();
_param.Name = _cmd;
String _inner = _vl.substring(_vl.indexOf("{")+1);
String _body = _inner.substring(0,_inner.indexOf("}"));
String _key = _body.substring(0,_body.indexOf("="));
if (!_body.contains("<S")) {
if (!isHexString(ba,_key)) {
logMessage(ba,"invalid hex value reveived");
_param.Value = BA.ObjectToString(main.currentValues.GetDefault(_param.Name,"none"));
_sign = "";
continue;
}
_fieldval = _dat.substring(0,_key.length());
if (_dat.length()>_key.length()) {
_dat = _dat.substring(_key.length());
}
// An unknown code keeps the current value, or "none" if none is stored.
if (_body.indexOf(_fieldval+"=")==-1) {
_param.Value = BA.ObjectToString(main.currentValues.GetDefault(_param.Name,"none"));
_sign = "";
} else {
String _fromkey = _inner.substring(_inner.indexOf(_fieldval));
String _aftereq = _fromkey.substring(_fromkey.indexOf("=")+1);
_fieldval = _aftereq.substring(0,_aftereq.indexOf(";"));
// "+" and "-" only set the sign for the digit value. Only a real value is added to the list.
if (!_fieldval.equals("+")) {
if (_fieldval.equals("-")) {
_sign = "-";
} else {
_param.Value = _fieldval;
_sign = "";
}
}
}
if (_sign.equals("")) {
_list.Add(_param);
}
_reversed = 1;
continue;
}
String _hexkey = stringToHex(ba,_key.replace("<S","").replace(">",""),"").replace(",","");
if (_dat.length()>_hexkey.length()) {
_fieldval = _dat.substring(0,_hexkey.length());
} else if (_dat.length()==_hexkey.length()) {
_fieldval = _dat;
}
if (_dat.length()<_hexkey.length()) {
_param.Value = BA.ObjectToString(main.currentValues.GetDefault(_param.Name,"none"));
_sign = "";
} else {
_fieldval = hexToAscii(ba,_fieldval);
if (_body.indexOf(_fieldval+">=")!=-1) {
String _fromkey = _body.substring(_body.indexOf(_fieldval+">="));
String _aftereq = _fromkey.substring(_fromkey.indexOf("=")+1);
_fieldval = _aftereq.substring(0,_aftereq.indexOf(";"));
if (_fieldval.equals("+")) {
_keysign = "+";
} else if (!_fieldval.equals("-")) {
_param.Value = _fieldval;
_keysign = "";
}
if (_keysign.equals("")) {
_list.Add(_param);
}
_sign = _keysign;
} else {
_param.Value = BA.ObjectToString(main.currentValues.GetDefault(_param.Name,"none"));
_sign = "";
}
}
if (_dat.length()>_hexkey.length()) {
_dat = _dat.substring(_hexkey.length());
}
_reversed = 0;
continue;
}
// named field: {name:...}
_param = new main._parameterandvalue();
String _spec = _vl.replace("{","").replace("}","");
_param.Name = _spec.substring(0,_spec.indexOf(":"));
boolean _signed = false;
if (_spec.contains("=+") || _spec.contains("=-")) {
_spec = _spec.substring(_spec.indexOf(":")+1);
_signed = _spec.toUpperCase().startsWith("<S");
}
if (_signed) {
// The first data byte, read as ASCII, is the sign. Anything other than "+" or "-" gives a space,
// and "+" keeps the "+" set above.
if (!hexToAscii(ba,_dat.substring(0,2)).equals("+")) {
if (hexToAscii(ba,_dat.substring(0,2)).equals("-")) {
_sign = "-";
} else {
_sign = " ";
}
}
} else {
_sign = "";
}
if (_spec.contains("<C")) {
// <C field: characters are picked from the data in the given order
try {
_fieldval = _vl.substring(_vl.indexOf("<C"));
_fieldval = _fieldval.substring(0,_fieldval.indexOf(";")).replace("<C","").replace(">","");
_vl = "";
String _ascii = hexToAscii(ba,_dat);
_flen = _fieldval.length();
_vl = "";
for (; _fieldval.length()>0; _fieldval = _fieldval.substring(1)) {
// Indexes count back from _flen-1. For example, <C10> on "AB" picks index 0 ('A') for digit 1,
// then index 1 ('B') for digit 0.
_vl = _vl+BA.ObjectToString(_ascii.charAt(_flen-1-parseHexDigit(ba,_fieldval.substring(0,1))));
if (_fieldval.length()<=1) {
break;
}
}
} catch (Exception e1) {
(ba.processBA == null ? ba : ba.processBA).setLastException(e1);
logMessageColor(ba,"Pattern error in '<C' area",Colors.Yellow);
}
if (needsConversion(ba,_param.Name)) {
_param.Value = convertValue(ba,_param.Name,_vl);
} else {
_param.Value = _vl;
}
if (_dat.length()>_flen*2) {
// Skips the field plus one byte for the sign character when a sign was set.
_dat = _dat.substring(_flen*2+_sign.length()*2);
}
_reversed = 0;
} else if (_spec.contains("<D")) {
// <D field: digits are placed into a 10 digit value at the given positions
String _dpart = _vl.substring(_vl.indexOf("<D"));
_fieldval = _dpart.substring(0,_dpart.indexOf(";")).replace("<D","").replace(">","");
_vl = "0000000000";
// Positions are placed only if the list is all decimal digits; otherwise the value stays all
// zeros.
if (Common.IsNumber(_fieldval)) {
int _last = _fieldval.length()-1;
for (int _pos = 0; _pos <= _last; _pos++) {
_vl = replaceCharAt(ba,_vl,parseHexDigit(ba,_fieldval.substring(_pos,_pos+1)),BA.ObjectToString(_dat.charAt(_pos)));
}
}
if (needsConversion(ba,_cmd)) {
_param.Value = convertValue(ba,_cmd,_vl);
} else {
_param.Value = _vl;
}
if (_dat.length()>_fieldval.length()) {
_dat = _dat.substring(_fieldval.length());
}
_reversed = 1;
} else {
// coded field: {name:code=value;code=value;...}
String _rest = _spec.replace(_param.Name+":","");
if (_rest.contains("<S")) {
// Code length in hex characters is twice the <S text length.
_flen = _rest.substring(_rest.indexOf("<S")+2,_rest.indexOf(">")).length()*2;
} else {
_flen = _vl.substring(0,_rest.indexOf("=")).length();
}
String _code = _dat.substring(0,_flen);
if (_spec.indexOf(_code+"=")==-1 && _spec.indexOf(hexToAscii(ba,_code)+">=")==-1) {
_fieldval = BA.ObjectToString(main.currentValues.GetDefault(_param.Name,"none"));
} else if (_spec.indexOf(hexToAscii(ba,_code)+">=")>=0) {
_vl = _vl.substring(_vl.indexOf("<S"+hexToAscii(ba,_code)));
_fieldval = _vl.substring(_vl.indexOf("=")+1,_vl.indexOf(";"));
} else {
String _fromcode = _spec.substring(_vl.indexOf(_code));
_vl = _fromcode.substring(_fromcode.indexOf("=")+1);
_fieldval = _vl.substring(0,_vl.indexOf(";"));
}
_param.Value = _fieldval;
if (_dat.length()>=_flen) {
_dat = _dat.substring(_flen);
}
}
_list.Add(_param);
}
if (_reversed!=0 && !_order.equals("")) {
// rebuild the value from the collected digits in the order given by the pattern
int _last = _order.length()-1;
String _value = "";
for (int _pos = 0; _pos <= _last; _pos++) {
// Order characters are ASCII digits, and each selects a digit counted from the end. For example,
// digits "1234" with order "0123" give "4321".
int _digit = Common.Asc(_order.charAt(_pos))-48;
_value = _value+BA.ObjectToString(_digits.charAt(_order.length()-1-_digit));
}
String _signedvalue = _sign+_value;
_param.Name = _cmd;
if (needsConversion(ba,_cmd)) {
_param.Value = convertValue(ba,_cmd,_signedvalue);
} else {
_param.Value = _signedvalue;
}
_list.Add(_param);
} else if (!_order.equals("") && !_digits.equals("")) {
String _signedvalue = _sign+hexToAscii(ba,_digits);
_param.Name = _cmd;
if (needsConversion(ba,_cmd)) {
_param.Value = convertValue(ba,_cmd,_signedvalue);
} else {
_param.Value = _signedvalue;
}
// the meter value is reported under the name of the selected meter
if (_param.Name.equals("METER")) {
switch (BA.switchObjectToInt(main.currentValues.GetDefault("METERSEL",""),"SWRMTR","PWRMTR","ALCMTR","MODMTR")) {
case 0:
_param.Name = "SWRMETER";
break;
case 1:
_param.Name = "PWRMETER";
break;
case 2:
_param.Name = "ALCMETER";
break;
case 3:
_param.Name = "MODMETER";
break;
default:
// Any other or missing METERSEL reports the value as SMETER.
_param.Name = "SMETER";
break;
}
}
_list.Add(_param);
}
// No decoded values gives one entry with an empty name. This differs from the "err" result.
if (_list.getSize()==0) {
_values = new main._parameterandvalue[1];
_values[0] = new main._parameterandvalue();
_values[0].Name = "";
_values[0].Value = "";
return _values;
}
int _size = _list.getSize();
_values = new main._parameterandvalue[_size];
for (int _pos = 0; _pos < _size; _pos++) {
_values[_pos] = new main._parameterandvalue();
}
int _last = _list.getSize()-1;
for (int _pos = 0; _pos <= _last; _pos++) {
_values[_pos] = (main._parameterandvalue) _list.Get(_pos);
}
return _values;
} catch (Exception e) {
(ba.processBA == null ? ba : ba.processBA).setLastException(e);
logMessage(ba,"Error decoding: "+_cmd+"("+_dat+")");
logMessage(ba,"Error decoding: "+_cmd+"("+_dat+")");
return _values;
}
}
}
