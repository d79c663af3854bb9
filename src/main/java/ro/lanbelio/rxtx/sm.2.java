package ro.lanbelio.rxtx;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.objects.collections.List;

// Calibrates readings, checks hex and binary strings, matches pattern definitions and builds
// the list of CAT read commands.
public class sm {
private static sm mostCurrent = new sm();

public static String calibrateReading(BA ba, String cmdKey,
		String reading) throws Exception{
	// Frequency readings are never calibrated.
	if (cmdKey.equals("FREQ")) return reading;
String Set = BA.ObjectToString(main.radioSettings.GetDefault("SET_"+cmdKey,""));
if (Set.trim().equals("")==false) {
    // Keeps only the text between the first "|" and the first ">", then also drops the character
    // just before ">".
    Set = Set.substring(Set.indexOf("|")+1);
    Set = Set.substring(0,Set.indexOf(">"));
    Set = Set.substring(0,Set.length()-1);
    List resp_new = new List();
resp_new.Initialize();
while (countOccurrences(ba, Set,";")>0) {
    resp_new.Add(Set.substring(0,Set.indexOf(";")));
    Set = Set.substring(Set.indexOf(";")+1);
    }
resp_new.Add(Set);
// linear interpolation between the two calibration points
double d =BA.ObjectToNumber(resp_new.Get((int) (0))) ;
// Maps the reading from the range field 2..field 3 onto field 0..field 1. For fields 0;100;10;20
// and reading 15: 0 + (100-0)*(15-10)/(20-10) = 50. At least four fields are needed, or Get
// throws.
double Round1 = d + (BA.ObjectToNumber(resp_new.Get((int) (1))) - BA.ObjectToNumber(resp_new.Get((int) (0))))*((Double.parseDouble(reading))-BA.ObjectToNumber(resp_new.Get((int) (2))))/ (BA.ObjectToNumber(resp_new.Get((int) (3))) -BA.ObjectToNumber(resp_new.Get((int) (2)))) ;
// Rounds to a whole number before converting back to text.
return BA.NumberToString(Common.Round(Double.parseDouble(BA.NumberToString(Round1))));
} else {
    return reading;
}
}
public static void startCatLoop(BA ba) throws Exception{
// Resumes on processBA when there is one, otherwise on ba itself.
new ResumableSub_CatLoopV4(null,ba).resume(ba.processBA != null ? ba.processBA : ba, null);
}
public static boolean isBinaryString(BA ba, String eb) throws Exception{
int _i = 0;
// An empty string has no characters to reject, so it counts as binary.
final int limit = eb.length() - 1;
for (_i = 0; _i <= limit; _i++) {
if (eb.charAt(_i)!=BA.ObjectToChar("1") && eb.charAt(_i)!=BA.ObjectToChar("0")) {
return false;
}
}
return true;
}
public static boolean isHexString(BA ba, String eb) throws Exception{
int _i = 0;
int _r = 0;
if (eb.length()==0) { 
return false;
 };
// Lowercasing first lets A-F pass the a-f range check below.
eb = eb.toLowerCase();
{
final int step6 = 1;
final int limit6 = eb.length()-1;
_i = (int) (0) ;
for (;(step6 > 0 && _i <= limit6) || (step6 < 0 && _i >= limit6) ;_i = ((int)(0 + _i + step6)) ) {
_r = Common.Asc(eb.charAt(_i));
// only 0-9 and a-f are allowed
if (_r<48 || _r>102 || (_r>57 && _r<97)) { 
return false;};
 }
};
return true;
}
public static boolean isLinearCalibrated(BA ba, String cmdKey) throws Exception{
String Set = "";
if (main.radioSettings.IsInitialized()==Common.False) { 
return false;
 };
Set = BA.ObjectToString(main.radioSettings.GetDefault("SET_"+cmdKey,""));
if (Set.equals("")) return false;
// The "<LIN" check is case-insensitive.
if (Set.toUpperCase().contains("<LIN")) { 
return true;
 }else {
return false;
 }
}
public static String findMatchingPattern(BA ba, String dataReceived) throws Exception{
String PatPos = "";
List mgr = null;
int _i = 0;
List mgrPat = null;
List bytes_ValRsp = null;
List mgrPatData = null;
int _j = 0;
int _k = 0;
// Returns "" so this data matches no pattern.
if ((main.radioAddress.equals("3B") && dataReceived.equals("3F3B"))) { 
// special case for polled radios
return "";
 };
mgr = new List();
mgr.Initialize();
// split the received hex data into byte pairs
{
final int step5 = 2;
// For odd-length data the last single character is never added, so data "ABC" yields only "AB".
final int limit5 = (int) (dataReceived.length()-2);
_i = (int) (0) ;
for (;(step5 > 0 && _i <= limit5) || (step5 < 0 && _i >= limit5) ;_i = ((int)(0 + _i + step5)) ) {
mgr.Add((Object)(dataReceived.substring(_i,(int) (_i+2))));
 }
};
mgrPat = main.patterns;
{
final int step19 = 1;
final int limit19 = (int) (mgrPat.getSize()-1);
_i = (int) (0) ;
for (;(step19 > 0 && _i <= limit19) || (step19 < 0 && _i >= limit19) ;_i = ((int)(0 + _i + step19)) ) {
try {
PatPos = BA.ObjectToString(mgrPat.Get(_i));
String PatData = PatPos.substring((int) (PatPos.indexOf("=")+1)).toUpperCase().trim();
if (PatData.startsWith("[T]") && main.txRadio) { 
// check only on the tx radio
PatData = PatData.replace("[T]","");
 }else if(PatData.startsWith("[R]") && main.txRadio==Common.False) { 
PatData = PatData.replace("[R]","");
 };
if (PatData.startsWith("[R]") || PatData.startsWith("[T]")) { 
// not for this radio
PatData = "";
 };
bytes_ValRsp = splitToList(ba,PatData,",");
// Lengths must agree; an empty pattern, including one cleared above, never matches.
if (mgr.getSize()==bytes_ValRsp.getSize() && bytes_ValRsp.getSize()>0) { 
{
final int step30 = 1;
final int limit30 = (int) (bytes_ValRsp.getSize()-1);
_j = (int) (0) ;
for (;(step30 > 0 && _j <= limit30) || (step30 < 0 && _j >= limit30) ;_j = ((int)(0 + _j + step30)) ) {
if (bytes_ValRsp.Get(_j).equals((Object)("XX")) || bytes_ValRsp.Get(_j).equals((Object)("VV"))) {
// wildcard byte, ignore
continue;
 };
mgrPatData = splitToList(ba,BA.ObjectToString(bytes_ValRsp.Get(_j)),"-");
{
final int step35 = 1;
final int limit35 = (int) (mgrPatData.getSize()-1);
_k = (int) (0) ;
for (;(step35 > 0 && _k <= limit35) || (step35 < 0 && _k >= limit35) ;_k = ((int)(0 + _k + step35)) ) {
// Received bytes are compared as they are, while pattern bytes were uppercased, so a received pair
// containing a lowercase hex letter never matches a literal byte.
if (mgrPatData.Get(_k).equals((Object)(BA.ObjectToString(mgr.Get(_j))))) {
 break;
 };
 }
};
// No alternative matched this position, so stop; _j then stays below the pattern size and the
// pattern is rejected.
if (_k==mgrPatData.getSize()) {
 break;};
 }
};
// Every position matched or was a wildcard, so the name before "=" is returned; the first matching
// entry in main.patterns wins, so list order sets priority.
if (_j==bytes_ValRsp.getSize()) {
return PatPos.substring((int) (0),(int) (PatPos.indexOf("=")));};
 };
 } 
       catch (Exception e67) {
			(ba.processBA == null ? ba : ba.processBA).setLastException(e67);
logDebug(ba,"Error checking pattern: "+PatPos+" against data: "+dataReceived);
 };
 }
};
return "";
}
public static String getConnectionMode(BA ba) throws Exception{
return BA.ObjectToString(main.connectionSettings.GetDefault("CONNMODE","NONE"));
}
public static String joinPatternRows(BA ba, List matrix) throws Exception{
int row = 0;
int col = 0;
int pos = 0;
List rows = null;
List pairs = null;
String entry = "";
StringBuilderWrapper joined = new StringBuilderWrapper();
int colCount = 0;
joined.Initialize();
rows = new List();
rows.Initialize();
// split each entry into two-character groups
for (row = 0; row <= (int) (matrix.getSize()-1); row++) {
entry = BA.ObjectToString(matrix.Get(row));
pairs = new List();
pairs.Initialize();
// Entries of odd length make substring throw.
for (pos = 0; pos <= entry.length()-1; pos += 2) {
pairs.Add((Object)(entry.substring(pos, pos+2)));
 }
rows.Add(pairs.getObject());
 }
;
// The column count comes from the first row, so matrix must not be empty and no row may be shorter
// than the first.
colCount = (int) (((List) AbsObjectWrapper.ConvertToWrapper(new List(), rows.Get((int) (0)))).getSize()-1);
for (col = 0; col <= colCount; col++) {
if (col>0) { 
joined.Append(",");};
for (row = 0; row <= (int) (rows.getSize()-1); row++) {
if (row>0) { 
joined.Append("-");};
joined.Append(BA.ObjectToString(((List) AbsObjectWrapper.ConvertToWrapper(new List(), rows.Get(row))).Get(col)));
 }
;
 }
;
return joined.ToString();
}
public static String buildReadList(BA ba) throws Exception{
List RIGfreq = null;
String KeyName = "";
String remStr = "";
String item = "";
String prefix = "";
String itemPrev = "";
String patName = "";
List userDef = null;
String key1 = "";
int k = 0;
List val_list = null;
List entries = null;
logDebug(ba,"start CreateList");
RIGfreq = new List();
if (main.radioSettings.IsInitialized()==Common.False) { 
return "";};
main.favoriteReadings.Initialize();
main.auxReadList.Initialize();
main.readKeys.Initialize();
main.patterns.Initialize();
KeyName = BA.ObjectToString(main.connectionSettings.GetDefault("FAVORITES",""));
if (KeyName.equals("")==Common.False) { 
main.favoriteReadings = splitToList(ba,KeyName,",");}
else {
// Favorites from the connection settings take precedence over those in the radio settings.
main.favoriteReadings = splitToList(ba,BA.ObjectToString(main.radioSettings.GetDefault("FAVORITES","")),",");
 };
// Pads the favorites to eight entries before they are read.
main.favoriteReadings = padList(ba,main.favoriteReadings,(int) (8));
RIGfreq.Initialize();
main.readings.Initialize();
final BA.IterableList group22 = main.favoriteReadings;
final int groupLen22 = group22.getSize();
for (int index22 = 0;index22 < groupLen22 ;index22++){
remStr = BA.ObjectToString(group22.Get(index22));
// Readings are deduplicated by their resolved read command, not by name, so two names sharing one
// command keep only the first.
if (RIGfreq.IndexOf(resolveSetting(ba,"READ_"+remStr))==-1) {
if (Common.Not(remStr.equals("MODE") && _isft8x7_like(ba))) { 
// do not add the same read command more than once
main.readings.Add((Object)(remStr));
RIGfreq.Add((Object)(resolveSetting(ba,"READ_"+remStr)));
 };
 };
 }
;
if (RIGfreq.IndexOf("TXPWR")==-1) {
if ((getRadioModel(ba).equals("FT857") || getRadioModel(ba).equals("FT897"))) {
main.readings.Add((Object)("TXPWR"));
 };};
userDef = getUserDefinedParams(ba);
final BA.IterableList group44 = userDef;
final int groupLen44 = group44.getSize();
for (int index44 = 0;index44 < groupLen44 ;index44++){
remStr = BA.ObjectToString(group44.Get(index44));
if (RIGfreq.IndexOf(resolveSetting(ba,"READ_"+remStr))==-1) {
// Unlike favorites, user-defined readings listed in main.skippedReadings are left out.
if (main.skippedReadings.IndexOf((Object)(remStr))==-1 && Common.Not(remStr.equals("MODE") && _isft8x7_like(ba))) {
main.readings.Add((Object)(remStr));
RIGfreq.Add((Object)(resolveSetting(ba,"READ_"+remStr)));
 };
 };
 }
;
// Clears the list returned by getUserDefinedParams once it has been read.
userDef.Initialize();
final BA.IterableList group55 = main.radioSettings.Keys();
final int groupLen55 = group55.getSize();
for (int index55 = 0;index55 < groupLen55 ;index55++){
key1 = BA.ObjectToString(group55.Get(index55));
if (key1.startsWith("READ_")) {
if (main.radioSettings.GetDefault(key1,"").equals("")==Common.False && Common.Not(key1.contains("METER=")) && Common.Not(!key1.equals("READ_FREQ"))) {
main.readKeys.Add((Object)(key1.replace("READ_","")));
 };
 }else if(key1.startsWith("PAT_") && Common.Not(_isft817_like(ba))) {
remStr = BA.ObjectToString(main.radioSettings.GetDefault(key1,""));
patName = key1.replace("PAT_","");
prefix = "";
// keep the [R]/[T] marker apart from the pattern bytes
if (remStr.startsWith("[R]") || remStr.startsWith("[T]")) {
prefix = remStr.substring((int) (0),(int) (3));
remStr = remStr.substring((int) (3));
 };
val_list = splitToList(ba,remStr,",");
remStr = "";
try {
final int step80 = 1;
final int limit80 = (int) (val_list.getSize()-1);
k = (int) (0) ;
for (;(step80 > 0 && k <= limit80) || (step80 < 0 && k >= limit80) ;k = ((int)(0 + k + step80)) ) {
itemPrev = BA.ObjectToString(val_list.Get(k)).toUpperCase();
if (remStr.length()>0) { 
remStr = remStr+",";
 };
if (isHexString(ba,itemPrev)) { 
remStr = remStr+itemPrev;
 }else if(itemPrev.equals("<A>")) { 
remStr = remStr+getRadioAddress(ba);
 }else if(itemPrev.startsWith("<S")) { 
remStr = remStr+toHexWithSeparator(ba,itemPrev.toUpperCase().replace("<S","").replace(">",""),",");
 }else if((itemPrev.toUpperCase().equals("XX"))) { 
remStr = remStr+"XX";
 }else if(itemPrev.contains("<C")) { 
for (int c = countOccurrences(ba,itemPrev,"<C");c > 0 ;c--) {
if (c<countOccurrences(ba,itemPrev,"<C")) { 
remStr = remStr+",";
 };
// Written lowercase; findMatchingPattern uppercases pattern data, so these are read as the "VV"
// wildcard.
remStr = remStr+"vv";
 }
;
 }else if(itemPrev.contains("<D")) { 
for (int c = countOccurrences(ba,itemPrev,"<D");c > 0 ;c--) {
remStr = remStr+"vv";
 }
;
 }else if(itemPrev.startsWith("{")) { 
// user defined pattern in braces
if (itemPrev.contains(":")) { 
itemPrev = itemPrev.substring((int) (itemPrev.indexOf(":")+1));
 };
item = itemPrev.replace(":","").replace("{","").replace("}","");
if (item.contains("=")) { 
entries = splitToList(ba,item,";");
final int limitEntries = entries.getSize()-1;
for (int n = 0;n <= limitEntries;n++) {
String entry = BA.ObjectToString(entries.Get(n));
String entryKey = entry.substring(0,entry.indexOf("="));
if (entryKey.contains("<S")) {
entryKey = toHexWithSeparator(ba,entryKey.replace("<S","").replace(">",""),"");
 };
entries.Set(n,(Object)(entryKey));
 }
;
// Turns per-entry keys into per-position alternatives, e.g. keys "0102" and "0304" become
// "01-03,02-04", the form findMatchingPattern checks.
item = joinPatternRows(ba,entries);
 }else if (item.contains("<C")) { 
final int limitC = countOccurrences(ba,item,"C")-2;
item = "";
for (int h = 0;h <= limitC;h += 2) {
if (h>0) { 
item = item+",";};
item = item+"vv";
 }
;
 }else {
item = "";
 };
remStr = remStr+item;
 };
 }
 } 
       catch (Exception e132) {
			(ba.processBA == null ? ba : ba.processBA).setLastException(e132);
logDebug(ba,"Invalid pattern definition for "+patName);
 };
if (remStr.startsWith(",")) { 
remStr = remStr.substring((int) (1));};
if (main.patterns.IndexOf((Object)(patName+"="+remStr))==-1) {
main.patterns.Add((Object)(patName+"="+prefix+remStr));
 };
 };
 }
;
logDebug(ba,"End CreateList");
return "";
}
}
