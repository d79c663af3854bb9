/*
 * Builds hex commands for a radio from text definitions stored in main.settings, decodes hex
 * replies back into named values, and runs the CAT loop that sends queued commands and polls the
 * radio. Definitions are looked up as READ_, SET_ and PAT_ plus a parameter name, and a value
 * starting with "$" names another key. buildReadList and collectReadCommands fill the shared lists
 * on main that findMatchingPattern and the loop read later. Commands go from main.commandQueue
 * through _buildcommand to _sendhexcommand; replies go through applySettings, which calls
 * findMatchingPattern and then decodeParameters (parsePatternValues for bitfields), and on to
 * _setlabel. byteConverter and stringUtils are declared null and created in _process_globals, so
 * that method has to run before the hex and encryption helpers are used.
 */
package ro.lanbelio.rxtx;
import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.agraham.encryption.CipherWrapper;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.object.B4XEncryption;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;

import b4a.example.dateutils;

public class sm {

	/**
	 * The single instance whose fields (mainModule, _catsrv, _psmodule) the static methods go
	 * through to reach the main module, the connection module and the log writer.
	 */
	private static sm mostCurrent = new sm();
	

	/**
	 * Holds the RSA private key bytes: generateRsaKeys stores them here and decryptRsa loads its
	 * key from here. encryptAes and decryptAes take a parameter with the same name, which hides
	 * this field inside those two methods.
	 */
	public static byte[] lastPacket = null;
	/**
	 * Holds the RSA public key bytes that generateRsaKeys stores and encryptRsa reads; _re_dim_pk
	 * replaces it with a zero-filled array of a requested size.
	 */
	public static byte[] packetBuffer = null;
	/**
	 * Checked first in the CAT loop's polling step: while it is true, each polling pass queues one
	 * read from readableParams instead of using the txMode, AUTOINFO or readings branches.
	 */
	public static boolean isReady = false;
	/**
	 * Hex text that _writeraw puts in front of every raw text packet sent by _setparameter and
	 * _setpollingpaused; it is built once in _process_globals.
	 */
	public static String _pkt_cat = "";
	
	/**
	 * Both helpers start as null and are created in _process_globals, so that method must run
	 * before any hex conversion, Base64 encoding or packet write in this class.
	 */
	public static ByteConverter byteConverter = null;
	public static StringUtils stringUtils = null;
	
	public Common common = null;
	public dateutils dateUtils = null;
	public main mainModule = null;
	public catsrv _catsrv = null;
	public ps _psmodule = null;
	public starter starterModule = null;
	public preceiver receiver = null;
	public b4xcollections collectionsHelper = null;
	public httputils2service httpUtilsService = null;
	public xuiviewsutils viewsUtils = null;
	
	/**
	 * Builds the bytes of hex prefix b followed by the bytes of a: a is hex-encoded, that text is
	 * appended to b, and the whole string is decoded again. With b "0A" and a holding the single
	 * byte 0x41, the text is "0A41" and the result is the two bytes 0x0A, 0x41. b must be hex with
	 * an even number of digits so the joined text stays byte-aligned.
	 */
	public static byte[] _prefixhexbytes(final BA ba, final byte[] a, final String b) throws Exception {
		return byteConverter.HexToBytes(b + byteConverter.HexFromBytes(a));
	}
	
	
	public static Object getObject() {
		throw new RuntimeException("Code module does not support this method.");
	} 
	
	/**
	 * Parses both hex numbers as ints, adds them and returns the sum in hex without leading zeros;
	 * "E5" plus "10" gives the value F5. getFrequencyCode pads and uppercases what it gets back.
	 * An empty or non-hex input makes the parse throw.
	 */
	public static String addHexStrings(final BA ba, final String a, final String b) throws Exception {
		return Common.Bit.ToHexString(Common.Bit.ParseInt(a, 16) + Common.Bit.ParseInt(b, 16));
	}
	
	/**
	 * Compares two lists element by element with equals, so order matters and two empty lists are
	 * equal; a size mismatch returns false before any element is read.
	 */
	public static boolean listsEqual(final BA ba,final List l1, final List l2) throws Exception {
		 if (l1.getSize() != l2.getSize()) {
			 return false;
		 }
		 
		 for(int i=0,n=l1.getSize()-1;i <= n;i++) {
			 if(!(l1.Get(i).equals(l2.Get(i)))) return false;
		 } 	
		 return true;
	}
	
	/**
	 * Turns a string of 0 and 1 characters into hex, one digit per group of four: "00101111" gives
	 * "2F". A length that is not a multiple of four returns "", and so does an empty input. A
	 * group that is not four binary digits matches no case and adds nothing, so the output comes
	 * out shorter.
	 */
	public static String binaryToHex(final BA ba, final String s) throws Exception {
		 String r = "";
		 
		 if(!(s.length() / 4d == Common.Round(s.length() / 4d))) return "";
		 
		 for(int i=0,n=(int)(s.length() / 4d - 1);i <= n;i++) {
		 switch (BA.switchObjectToInt(s.substring(i * 4,i * 4 + 4),"0000","0001","0010","0011","0100","0101","0110","0111","1000","1001","1010","1011","1100","1101","1110","1111")) {
		 case 0: { r = r + "0"; break; }
		 case 1: { r = r + "1"; break; }
		 case 2: { r = r + "2"; break; }
		 case 3: { r = r + "3"; break; }
		 case 4: { r = r + "4"; break; }
		 case 5: { r = r + "5"; break; }
		 case 6: { r = r + "6"; break; }
		 case 7: { r = r + "7"; break; }
		 case 8: { r = r + "8"; break; }
		 case 9: { r = r + "9"; break; }
		 case 10: { r = r + "A"; break; }
		 case 11: { r = r + "B"; break; }
		 case 12: { r = r + "C"; break; }
		 case 13: { r = r + "D"; break; }
		 case 14: { r = r + "E"; break; }
		 case 15: { r = r + "F"; break; }
		}
		}
		 
		return r;
	}
	
	/**
	 * Adds each character, parsed as a number, times the power of two for its place, so "101"
	 * gives 4 + 0 + 1 = 5. Digits other than 0 and 1 are weighted the same way ("12" gives 1*2 + 2
	 * = 4), and a non-numeric character throws. Each partial sum is cast from double to int, so
	 * values past 31 bits stop at Integer.MAX_VALUE.
	 */
	public static int binaryToInt(final BA ba,final String s) throws Exception {
		 int r = 0;
		 
		 for(int i=0,n=s.length() - 1;i <= n;i++) {
		 r = (int)(r + Double.parseDouble(s.substring(i,i + 1)) * Common.Power(2,s.length() - i - 1));
		}
		return r;
	}
	
	/**
	 * Builds the hex command for one parameter from its READ_ or SET_ definition. The definition
	 * is split at commas, and each token appends hex to hexCommand, some of it taken from the
	 * digits of the value. The method returns "" when settings are missing or nothing is defined.
	 * Some token kinds return a finished string at once and skip the remaining tokens.
	 */
	public static String _buildcommand(final BA ba,final String param, final String value) throws Exception {
		 String hexCommand = "";
		 // Every failing token returns this string; the CAT loop detects it with endsWith("err")
		 // and logs it instead of sending it.
		 final String response = param + ": err";
		 
		 if (Common.Not(main.settings.IsInitialized())) {
			 return "";
		 }
		 String radioBrand = _getradiobrand(ba);
			 
		 String definition;
		 // Only the literal value "READ" selects the READ_ definition; any other value, including
		 // an empty one, counts as a set and uses SET_.
		 if (value.equals("READ")) {
			 definition = BA.ObjectToString(main.settings.GetDefault("READ_"+param,""));
		 } else {
			 definition = BA.ObjectToString(main.settings.GetDefault("SET_"+param,""));
		 }
		 // a definition starting with "$" refers to another settings key
		 if (definition.startsWith("$")) {
			 definition = BA.ObjectToString(main.settings.GetDefault(definition,""));
		 }
		 if (definition.equals("")) {
			 return "";
		 }
		 	
		 // splitToList trims every token and keeps an empty token between two commas. Such an
		 // empty token reaches the plain-token branch below and appends the previous token's hex
		 // again.
		 List commands = splitToList(ba, definition, ",");
		 if(commands.getSize() == 0) {
			return "";
		 }
		 
		 String vl = value.trim();
		 String signLimit = "";
		 // Only numeric values are normalised; text values such as a mode name stay as they are
		 // and act as keys in the "{...}" tables. needsConversion is true when the SET_ definition
		 // contains <LIN, and calibrateReading then maps the display value onto the radio's scale.
		 // This call sits outside the try block, so a malformed <LIN definition throws out of this
		 // method.
		 if (vl != null && vl.length() > 0 && Common.IsNumber(vl)) {
			 if (needsConversion(ba, param)) vl = calibrateReading(ba, param, vl);
			 
			 // The sign is split off for the "+=" and "-=" table entries, and the magnitude is
			 // left-padded with zeros to 16 characters. This lets the <D and <C position digits
			 // below count from the right end, where position 0 is the last character. For "-5"
			 // this gives signLimit "-" and vl "0000000000000005".
			 if(Double.parseDouble(vl) < 0) {
				vl = BA.NumberToString(Common.Abs(Double.parseDouble(vl)));
				signLimit = "-";
			 }
			 else {
				signLimit = "+";
			 }
			while(vl.length() < 16) {
				 vl = "0" + vl;
			}
		 }//endif	 	
		 
		 
		 if (commands.getSize() > 0) {
		 try {
		 // Hex added by the most recent token; the plain-token branch and the "(...)" table branch
		 // append it again when their token yields nothing new.
		 String lastToken = "";
		 
		 for(int i=0, n=commands.getSize()-1; i<=n;i++) {
		   String cmd = BA.ObjectToString(commands.Get(i));
		   cmd = cmd.trim();
		   // <LIN tokens only mark that the value needed calibration, which was already done
		   // above, so they add nothing and clear lastToken.
		   if (cmd.startsWith("<LIN|") || cmd.startsWith("<L")) // <LIN|
		   {
			   lastToken = "";
			   hexCommand = hexCommand + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<D"))
		   {
			   // <Dab> takes two decimal position digits and appends the two value characters at
			   // those places as they are, without hex-encoding, so the two digits form one hex
			   // byte. With vl "0000000000001234" and "<D10>", position 1 gives '3' and position 0
			   // gives '4', so "34" is appended. Anything other than two digits returns the error
			   // reply.
			   String x = cmd.replace("<D","").replace(">","");
			   if (x.length() != 2 || Common.Not(Common.IsNumber(x))) return response;
			   int position = Common.Asc(x.charAt(0)) - 48;
			   if (position < 0 || position > 9) return response;
			   final String a = BA.ObjectToString(vl.charAt((int)(vl.length() - 1 - position)));
			   position = Common.Asc(x.charAt(1)) - 48;
			   if (position < 0 || position > 9) return response;
			   lastToken = a + BA.ObjectToString(vl.charAt((int)(vl.length() - 1 - position)));
			   hexCommand = hexCommand + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<C"))
		   {
			   // <Cn> takes the value character at position n from the right and appends the hex
			   // of its UTF-8 code: with vl ending in "1234", "<C0>" picks '4' and appends "34".
			   // If vl is a text value shorter than the position, charAt throws, and the catch
			   // below turns that into the error reply.
			   String x = cmd.replace("<C","").replace(">","");
			   if (x.length() != 1 || Common.Not(Common.IsNumber(x))) return response;
			   lastToken = toHexWithSeparator(ba,BA.ObjectToString(vl.charAt((int)(vl.length() - 1 - Double.parseDouble(x)))),"");
			   hexCommand = hexCommand + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<S"))
		   {
			   // <S text> sends the text itself as the hex of its UTF-8 bytes, so "<SIF>" appends
			   // "4946". "@" stands for a comma here because commas already separate tokens.
			   String x = cmd.replace("<S","").replace(">","").replace("@",",");
			   if (x.trim().equals("")) {lastToken = ""; // an empty <S> adds nothing
				   hexCommand=hexCommand+lastToken;
			   continue; }
			   lastToken = toHexWithSeparator(ba,x,"");
			   hexCommand = hexCommand + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<P"))
		   {
			   // The pause marker stays in the output as text. The CAT loop later splits the
			   // command at "<P", sends each part and sleeps the number of milliseconds between
			   // "<P" and ">".
			   lastToken = cmd;
			   hexCommand = hexCommand + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<A>")) // <A> - radio address
		   {
			   // The address is added only when the brand setting contains one of the two names
			   // checked here, ignoring case. For any other brand the method returns this message,
			   // which does not end in "err". The CAT loop therefore hands it to _sendhexcommand,
			   // which logs it as non-hex data and does not write it.
			   if (radioBrand.toLowerCase().contains("icom") || radioBrand.toLowerCase().contains("xiegu"))  {
				   lastToken = getRadioAddress(ba);
				   hexCommand = hexCommand + lastToken;
				   continue;
			   }
			   else
			   return "<A> parameter can be used only with iCOM radios"; 
		   }
		   else if (cmd.startsWith("<WE"))
		   {
			   // A <WE token ends the build at once, whatever was collected before: the four
			   // characters after "<WE" plus "XXXXBC" are returned. Fewer than four characters
			   // make substring throw, which gives the error reply.
			   String x = cmd.replace("<WE","").replace(">","");
			   String check = x.substring(0,4);
			   return check + "XXXXBC"; // only the first 4 characters are kept
		   }
		   else if (cmd.startsWith("<RE")) //reply echo (4 characters)
		   {
			   // <RE with exactly four hex digits returns them with "0000BB" appended and drops
			   // earlier tokens, so "<RE0055>" gives "00550000BB". Digits starting with "FF" are
			   // first replaced by getFrequencyCode; if that returns "", the result is just
			   // "0000BB".
			   String x = cmd.replace("<RE","").replace(">","");
			   if (x.length() == 4 && isHexString(ba, x)) {
				   String a = x;
				   if (a.startsWith("FF")) a = getFrequencyCode(ba, a);
				   return a + "0000BB";
				   
			   }
			   else return response;   
		   }
		   else if (cmd.startsWith("[")) //returned as is
		   {
			   // A token starting with "[" is returned whole, and any hex built so far is dropped.
			   return cmd;
		   }
		   else if (cmd.startsWith("{")) //value table, eg. {8214=1;...
		   {
			   cmd = cmd.replace("{","").replace("}","");
			   String register;
			   // Table with a nested "(...)" part, used with text values; x starts where vl first
			   // occurs. If a ";" comes before "(", that entry is a plain key=value and its value
			   // is taken. Otherwise a bracket starting with "REG:" looks up REG's current value
			   // in main.currentValues to pick the entry. With vl "ON", cmd
			   // "OFF=00;ON=(VFO:A=01;B=02;)" and VFO currently "B", lastToken becomes "02". If vl
			   // is not in the table, substring(-1) throws and the result is the error reply.
			   if (cmd.contains("(") || cmd.contains(")")) {
				   String x = cmd.substring(cmd.indexOf(vl));
				   if(x.indexOf(";") < x.indexOf("(")) {
					   String rez = x.substring(0, x.indexOf(";"));
					   lastToken = rez.substring(rez.indexOf("=")+1);
				   }
				   else {
					  register = x.substring(x.indexOf("(") + 1,x.indexOf(")"));
					  if (register.contains(":") && register.indexOf(":") < register.indexOf("=")) { //value depends on another register
						 lastToken = BA.ObjectToString(main.currentValues.GetDefault(register.substring(0, register.indexOf(":")), "none"));
						 register = register.substring(register.indexOf(":")+1);
						 lastToken = register.substring(register.indexOf(lastToken));
						 lastToken = lastToken.substring(0, lastToken.indexOf(";"));
						 lastToken = lastToken.substring(lastToken.indexOf("=")+1);
						 
					   }
					  // otherwise the previous token is repeated
				   }
				   hexCommand = hexCommand + lastToken;
				   continue;
			   }
			   
			   String _register;
			   // A "REG:" prefix names the register whose value selects the table entry. If REG is
			   // this parameter, the normalised value is used. Otherwise REG's current value in
			   // main.currentValues is used, falling back to getLinearCalibration(REG): REG's
			   // first table key, or the middle of its <LIN range. Without a prefix, the
			   // parameter's own value is the key.
			   if (cmd.contains(":") && (cmd.indexOf("=") > 0 && cmd.indexOf(":") < cmd.indexOf("=") || cmd.contains("<"))) { // "register:" prefix
				   _register = cmd.substring(0, cmd.indexOf(":"));
				   if (_register.equals(param)) {
					 _register = vl;
				   }
				   else {
					 _register = BA.ObjectToString(main.currentValues.GetDefault(_register, getLinearCalibration(ba,_register)));
				   }
				   cmd = cmd.substring(cmd.indexOf(":") + 1);
			   }
			   else {
				   _register = vl;
			   }
			   
			   
			   			   
			   // Each hex digit after "<C" is a position from the right of vl. The loop walks the
			   // list from its end and prepends each character, so the picked characters keep the
			   // listed order before they are hex-encoded. With vl ending "1234" and "<C10>;",
			   // positions 1 and 0 give "34", which is sent as "3334". A position list that is not
			   // hex returns the error reply.
			   if (cmd.contains("<C")) 
			   {
				   // digits of the value picked by the listed positions
				   String xx;
				   xx = cmd.replace("<C","").replace(">","");
				   xx = xx.replace(";","");
				   String digits = "";
				   if (Common.Not(isHexString(ba, xx))) return response;
				 for(int i1=0,n1=xx.length() - 1;i1 <= n1;i1++) {
					int digit = hexByteToInt(ba, BA.ObjectToString(xx.charAt((int)(xx.length() - 1 - i1))));
					digits = BA.ObjectToString(vl.charAt((int)(vl.length() - 1 - digit))) + digits; 
				  }
				   
				  register = toHexWithSeparator(ba, digits, "");	
				  
				  lastToken = register;
				  hexCommand = hexCommand + lastToken;
				  continue;
			   }
			   
			   
			   // Key lookup: a positive number uses a "+=" entry if there is one, a negative
			   // number a "-=" entry, and anything else the entry for the key. The value runs to
			   // the next ";", or to the ">" when it holds <S text, so that text may contain ";".
			   // With key "ON" and cmd "OFF=00;ON=01;" the result is "01"; with signLimit "+" and
			   // "+=2B;-=2D;" it is "2B".
			   if (cmd.indexOf(_register+"=") != -1 || cmd.indexOf("+=") != -1 || cmd.indexOf("-=") != -1) {
				 String x;
				 
				 
					 if (signLimit.equals("+") && cmd.contains("+=")) x = cmd.substring(cmd.indexOf("+="));
					 else if (signLimit.equals("-") && cmd.contains("-=")) x = cmd.substring(cmd.indexOf("-="));
					 else
					 	x = cmd.substring(cmd.indexOf(_register+"="));
					 if (x.contains("<S")) x = x.substring(0, x.indexOf(">"));
					 else
						x = x.substring(0, x.indexOf(";"));
					 x = x.substring(x.indexOf("=") + 1);
					 if (x.contains("<S")) x = toHexWithSeparator(ba, x.replace("<S","").replace(">",""), "");
					 
					 lastToken = x;
					 hexCommand = hexCommand + lastToken;
					 continue;
				 
			   }
			   // No entry exists for this key: the failure is logged and the whole command fails.
			   logDebug(ba,"error for param:" + param + ", value:" + vl);
			   return response;
		   }
		   
		   else if (Common.Not(cmd.contains("<")) && Common.Not(cmd.contains("{"))) {
			   // Plain tokens: "b" plus eight binary digits becomes two hex digits ("b00001010"
			   // gives "0A"), and two hex digits are copied as they are. "NxHH" repeats HH N
			   // times, so "3x00" gives "000000". Any other plain token, including an empty one,
			   // appends lastToken again.
			   if (cmd.startsWith("b") && cmd.length() == 9 && isBinaryString(ba, cmd.substring(1))) {
				   lastToken = binaryToHex(ba, cmd.substring(1));
			   }
			   else if (cmd.length() == 2 && isHexString(ba, cmd)) {
				   lastToken = cmd;
			   }
			   else if(cmd.contains("x") && Common.IsNumber(cmd.substring(0,cmd.indexOf("x"))) && (int)(Double.parseDouble(cmd.substring(0,cmd.indexOf("x"))))>0 && cmd.indexOf("x") < cmd.length()-1) //repeat, ex: 7x0A
			   {
				   String out = "";
				   int qty = (int)(Double.parseDouble(cmd.substring(0,cmd.indexOf("x"))));
				   cmd = cmd.substring(cmd.indexOf("x")+1);
				   
				   while (qty > 0) { out = out + cmd; qty = qty - 1; }
				   lastToken = out;
			   }
			   // otherwise the previous token is repeated
			   hexCommand = hexCommand + lastToken;
			   continue;
		   }
		   else {
			   // A token that contains "<" or "{" but matches none of the forms above fails the
			   // whole command.
			   return response;
		   }
		 }	
		 
		 // A result of one character or none counts as failure, for example when every token was
		 // <LIN or an empty <S>. Exceptions thrown inside the loop are recorded by the catch below
		 // and also end in the error reply.
		 if (hexCommand.length() > 1) return hexCommand;
		 return response;
		 
		 } catch (Exception e) { (ba.processBA != null ? ba.processBA : ba).setLastException(e); }
		}//endif
		 return response;
	}
	
	/**
	 * Maps a value from range v0..v1 to range v2..v3 of a <LIN setting. The text between "|" and
	 * ">", minus its last character, is split at ";" into v0..v3, and the result is v2 + (v3 - v2)
	 * * (x - v0) / (v1 - v0). For "<LIN|0;255;0;100;>" and input 128 this is 100 * 128 / 255 =
	 * 50.2, returned as 50. calibrateReading applies the inverse mapping.
	 */
	public static String convertValue(final BA ba, final String tag, final String sliderval) throws Exception {
		String r = "";
		 String n;
		 
		 if (tag.equals("FREQ") ) return sliderval;
		 
		 n = BA.ObjectToString(main.settings.GetDefault("SET_"+tag,""));
		 if (n.equals("")) return "";
		 try {
			 n = n.substring(n.indexOf("|")+1);//the interpolation values follow the "|"
			 n = n.substring(0,n.indexOf(">"));//keep data until ">"
			 n = n.substring(0,n.length()-1);//drop the last character
			 List values = new List();
			 values.Initialize();
			 while (countOccurrences(ba, n,";") > 0) {
				 values.Add(n.substring(0, n.indexOf(";")));
			 	 n = n.substring(n.indexOf(";") + 1);
			 }
			 values.Add(n);
			 
			 // linear mapping from [values(0), values(1)] to [values(2), values(3)]
			 r = BA.NumberToString(BA.ObjectToNumber(values.Get(2)) + (BA.ObjectToNumber(values.Get(3)) - BA.ObjectToNumber(values.Get(2))) * (Double.parseDouble(sliderval) - BA.ObjectToNumber(values.Get(0))) / (BA.ObjectToNumber(values.Get(1)) - BA.ObjectToNumber(values.Get(0))));
		 } catch (Exception e) {
			 (ba.processBA == null ? ba : ba.processBA).setLastException(e);
			 // With no "|", the whole definition is used. A missing ">", fewer than four numbers
			 // or a non-numeric input all throw, are logged here and give an empty result.
			 logDebug(ba, "Invalid slider value for parameter " + tag + ": " + sliderval);
			 return "";
		 }
		
		 // TXPWR keeps one decimal, e.g. 12.34 gives 12.3.
		 if (tag.startsWith("TXPWR")) return BA.NumberToString(Common.Round(Double.parseDouble(r)*10)/10d); //one decimal
		 else
			return BA.NumberToString(Common.Round(Double.parseDouble(r)));
	}
	


/**
 * Inverse of convertValue: maps a display value from range v2..v3 back to v0..v1 with v0 + (v1 -
 * v0) * (reading - v2) / (v3 - v2) and rounds the result. For "<LIN|0;255;0;100;>" a reading of 50
 * gives 255 * 50 / 100 = 127.5, rounded to 128, so a value of 128 survives the round trip through
 * convertValue. There is no try block here, so a malformed definition throws to the caller.
 */
public static String calibrateReading(BA ba, String cmdKey,
		String reading) throws Exception{
	if (cmdKey.equals("FREQ")) return reading;
String Set = BA.ObjectToString(main.settings.GetDefault("SET_"+cmdKey,""));
if (Set.trim().equals("")==false) {
    Set = Set.substring(Set.indexOf("|")+1);
    Set = Set.substring(0,Set.indexOf(">"));
    Set = Set.substring(0,Set.length()-1);
    List values = new List();
values.Initialize();
while (countOccurrences(ba, Set,";")>0) {
    values.Add(Set.substring(0,Set.indexOf(";")));
    Set = Set.substring(Set.indexOf(";")+1);
    }
values.Add(Set);
// linear interpolation between the two calibration points
double d =BA.ObjectToNumber(values.Get((int) (0))) ;
double calibrated = d + (BA.ObjectToNumber(values.Get((int) (1))) - BA.ObjectToNumber(values.Get((int) (0))))*((Double.parseDouble(reading))-BA.ObjectToNumber(values.Get((int) (2))))/ (BA.ObjectToNumber(values.Get((int) (3))) -BA.ObjectToNumber(values.Get((int) (2)))) ;
return BA.NumberToString(Common.Round(Double.parseDouble(BA.NumberToString(calibrated))));
} else {
    return reading;
}
}
/**
 * Starts the CAT loop with parent set to null; the loop body uses only static members and
 * mostCurrent. The call returns at the loop's first Sleep, and the loop continues on later
 * resumes.
 */
public static void startCatLoop(BA ba) throws Exception{
new ResumableSub_CatLoopV4(null,ba).resume(ba.processBA != null ? ba.processBA : ba, null);
}
/**
 * True when every character is '0' or '1'; an empty string is accepted because the loop never
 * runs.
 */
public static boolean isBinaryString(BA ba, String s) throws Exception{
int _i = 0;
final int limit = s.length() - 1;
for (_i = 0; _i <= limit; _i++) {
if (s.charAt(_i)!=BA.ObjectToChar("1") && s.charAt(_i)!=BA.ObjectToChar("0")) {
return false;
}
}
return true;
}
/**
 * After lowercasing, accepts only 0-9 and a-f, so "0a1F" passes. The empty string is rejected, but
 * odd lengths are accepted.
 */
public static boolean isHexString(BA ba, String s) throws Exception{
int _i = 0;
int _r = 0;
if (s.length()==0) { 
return false;
 };
s = s.toLowerCase();
{
final int step6 = 1;
final int limit6 = s.length()-1;
_i = (int) (0) ;
for (;(step6 > 0 && _i <= limit6) || (step6 < 0 && _i >= limit6) ;_i = ((int)(0 + _i + step6)) ) {
_r = Common.Asc(s.charAt(_i));
// only 0-9 and a-f are allowed
if (_r<48 || _r>102 || (_r>57 && _r<97)) { 
return false;};
 }
};
return true;
}
/**
 * True when the parameter's SET_ definition mentions <LIN, ignoring case, which tells callers to
 * pass values through calibrateReading or convertValue. It is false when settings are not
 * initialised or the entry is missing.
 */
public static boolean needsConversion(BA ba, String cmdKey) throws Exception{
String Set = "";
if (main.settings.IsInitialized()==Common.False) { 
return false;
 };
Set = BA.ObjectToString(main.settings.GetDefault("SET_"+cmdKey,""));
if (Set.equals("")) return false;
if (Set.toUpperCase().contains("<LIN")) { 
return true;
 }else {
return false;
 }
}
/**
 * Returns the name of the first entry in main.patterns whose byte mask matches the received hex,
 * or "" if none does. Entries have the form "NAME=B1,B2,..." as built by buildReadList, and the
 * byte count must equal the data's. A mask byte can be "XX" or "VV" (wildcards) or alternatives
 * joined by "-". Because the mask text is uppercased, the data must use uppercase hex to match.
 */
public static String findMatchingPattern(BA ba, String dataReceived) throws Exception{
String patternEntry = "";
List receivedBytes = null;
int _i = 0;
List patterns = null;
List patternBytes = null;
List alternatives = null;
int _j = 0;
int _k = 0;
if ((main.radioAddress.equals("3B") && dataReceived.equals("3F3B"))) { 
// special case for polled radios
return "";
 };
// The data is cut into two-character bytes; with an odd length the last lone character is dropped,
// because the loop stops at length - 2.
receivedBytes = new List();
receivedBytes.Initialize();
// split the received hex data into byte pairs
{
final int step5 = 2;
final int limit5 = (int) (dataReceived.length()-2);
_i = (int) (0) ;
for (;(step5 > 0 && _i <= limit5) || (step5 < 0 && _i >= limit5) ;_i = ((int)(0 + _i + step5)) ) {
receivedBytes.Add((Object)(dataReceived.substring(_i,(int) (_i+2))));
 }
};
patterns = main.patterns;
{
final int step19 = 1;
final int limit19 = (int) (patterns.getSize()-1);
_i = (int) (0) ;
for (;(step19 > 0 && _i <= limit19) || (step19 < 0 && _i >= limit19) ;_i = ((int)(0 + _i + step19)) ) {
try {
patternEntry = BA.ObjectToString(patterns.Get(_i));
String PatData = patternEntry.substring((int) (patternEntry.indexOf("=")+1)).toUpperCase().trim();
// A "[T]" mask is used only when main.txRadio is true, and an "[R]" mask only when it is false. A
// marker still present after this means the entry belongs to the other radio, so the mask is
// blanked and cannot match.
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
patternBytes = splitToList(ba,PatData,",");
if (receivedBytes.getSize()==patternBytes.getSize() && patternBytes.getSize()>0) { 
{
final int step30 = 1;
final int limit30 = (int) (patternBytes.getSize()-1);
_j = (int) (0) ;
for (;(step30 > 0 && _j <= limit30) || (step30 < 0 && _j >= limit30) ;_j = ((int)(0 + _j + step30)) ) {
if (patternBytes.Get(_j).equals((Object)("XX")) || patternBytes.Get(_j).equals((Object)("VV"))) {
// wildcard byte, ignore
continue;
 };
// Each mask byte may list alternatives such as "00-01", and the inner loop breaks at the first
// equal one. If k reaches the list size, no alternative matched, so the byte loop stops early and
// leaves j below the mask size.
alternatives = splitToList(ba,BA.ObjectToString(patternBytes.Get(_j)),"-");
{
final int step35 = 1;
final int limit35 = (int) (alternatives.getSize()-1);
_k = (int) (0) ;
for (;(step35 > 0 && _k <= limit35) || (step35 < 0 && _k >= limit35) ;_k = ((int)(0 + _k + step35)) ) {
if (alternatives.Get(_k).equals((Object)(BA.ObjectToString(receivedBytes.Get(_j))))) {
 break;
 };
 }
};
if (_k==alternatives.getSize()) {
 break;};
 }
};
// Example: mask "15,VV" and data "1502" — byte 0 matches "15", byte 1 is a wildcard, j reaches 2
// and the name before "=" is returned.
if (_j==patternBytes.getSize()) {
return patternEntry.substring((int) (0),(int) (patternEntry.indexOf("=")));};
 };
 } 
       catch (Exception e67) {
			(ba.processBA == null ? ba : ba.processBA).setLastException(e67);
// A malformed entry is logged and skipped, and matching continues with the next pattern.
logDebug(ba,"Error checking pattern: "+patternEntry+" against data: "+dataReceived);
 };
 }
};
return "";
}
/**
 * Reads CONNMODE from connectionSettings. An unset key gives "NONE", so the comparisons with ""
 * elsewhere hold only when the setting is stored as an empty string.
 */
public static String _getconnectionmode(BA ba) throws Exception{
return BA.ObjectToString(main.connectionSettings.GetDefault("CONNMODE","NONE"));
}
/**
 * Transposes equal-length hex strings into a mask with one position per byte. Each position lists
 * that byte from every row, joined by "-", and positions are joined by ",": ["0102", "0304"] gives
 * "01-03,02-04". The column count comes from the first row, so an empty list, a shorter row or an
 * odd-length string makes the calls throw.
 */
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
for (pos = 0; pos <= entry.length()-1; pos += 2) {
pairs.Add((Object)(entry.substring(pos, pos+2)));
 }
rows.Add(pairs.getObject());
 }
;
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
/**
 * Rebuilds the shared lists on main that the CAT loop and findMatchingPattern read:
 * favoriteReadings, readings, readKeys and patterns. Each list is cleared first and then refilled
 * from settings. Returns "" in all cases, including when settings are not initialised.
 */
public static String buildReadList(BA ba) throws Exception{
List readCommands = null;
String KeyName = "";
String remStr = "";
String item = "";
String prefix = "";
String token = "";
String patName = "";
List userDef = null;
String key1 = "";
int k = 0;
List val_list = null;
List entries = null;
logDebug(ba,"start CreateList");
readCommands = new List();
if (main.settings.IsInitialized()==Common.False) { 
return "";};
main.favoriteReadings.Initialize();
main.auxReadList.Initialize();
main.readKeys.Initialize();
main.patterns.Initialize();
// Favourites come from the connection's own FAVORITES entry when it is set, otherwise from the
// general settings. padList then fixes the list at exactly eight entries and fills gaps with " ".
KeyName = BA.ObjectToString(main.connectionSettings.GetDefault("FAVORITES",""));
if (KeyName.equals("")==Common.False) { 
main.favoriteReadings = splitToList(ba,KeyName,",");}
else {
main.favoriteReadings = splitToList(ba,BA.ObjectToString(main.settings.GetDefault("FAVORITES","")),",");
 };
main.favoriteReadings = padList(ba,main.favoriteReadings,(int) (8));
readCommands.Initialize();
main.readings.Initialize();
final BA.IterableList group22 = main.favoriteReadings;
final int groupLen22 = group22.getSize();
for (int index22 = 0;index22 < groupLen22 ;index22++){
remStr = BA.ObjectToString(group22.Get(index22));
// Parameters are compared by their resolved read command, so two names that share one command are
// polled once. Every name without a READ_ entry resolves to "", so only the first such name is
// added, and that name can be a " " filler. MODE is left out for the models matched by
// _isft8x7_like.
if (readCommands.IndexOf(resolveSetting(ba,"READ_"+remStr))==-1) {
if (Common.Not(remStr.equals("MODE") && _isft8x7_like(ba))) { 
// do not add the same read command more than once
main.readings.Add((Object)(remStr));
readCommands.Add((Object)(resolveSetting(ba,"READ_"+remStr)));
 };
 };
 }
;
// TXPWR is added for two models, named in the test, when it is not already listed. It goes into
// readings only, and the polling loop maps it to a band key through getTxPowerKey.
if (main.readings.IndexOf("TXPWR")==-1) {
if ((getRadioModel(ba).equals("FT857") || getRadioModel(ba).equals("FT897"))) {
main.readings.Add((Object)("TXPWR"));
 };};
// User-defined parameters are added next, with the same read-command check, skipping any that are
// listed in main.skippedReadings.
userDef = getUserDefinedParams(ba);
final BA.IterableList group44 = userDef;
final int groupLen44 = group44.getSize();
for (int index44 = 0;index44 < groupLen44 ;index44++){
remStr = BA.ObjectToString(group44.Get(index44));
if (readCommands.IndexOf(resolveSetting(ba,"READ_"+remStr))==-1) {
if (main.skippedReadings.IndexOf((Object)(remStr))==-1 && Common.Not(remStr.equals("MODE") && _isft8x7_like(ba))) {
main.readings.Add((Object)(remStr));
readCommands.Add((Object)(resolveSetting(ba,"READ_"+remStr)));
 };
 };
 }
;
userDef.Initialize();
final BA.IterableList group55 = main.settings.Keys();
final int groupLen55 = group55.getSize();
for (int index55 = 0;index55 < groupLen55 ;index55++){
key1 = BA.ObjectToString(group55.Get(index55));
// readKeys collects every READ_ key with a non-empty value, except READ_FREQ and keys containing
// "METER=", with the "READ_" prefix removed.
if (key1.startsWith("READ_")) {
if (main.settings.GetDefault(key1,"").equals("")==Common.False && Common.Not(key1.contains("METER=")) && Common.Not(key1.equals("READ_FREQ"))) {
main.readKeys.Add((Object)(key1.replace("READ_","")));
 };
 }else if(key1.startsWith("PAT_") && Common.Not(_isft817_like(ba))) {
// PAT_ entries are skipped entirely when _isft817_like is true; otherwise each is translated into
// a byte mask. Hex bytes stay, <A> becomes the radio address, <S text> becomes its hex bytes, XX
// stays a wildcard, and each <C or <D marker becomes a "vv" wildcard byte. A leading "[R]" or
// "[T]" marker is set aside and put back in front of the finished mask.
remStr = BA.ObjectToString(main.settings.GetDefault(key1,""));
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
token = BA.ObjectToString(val_list.Get(k)).toUpperCase();
if (remStr.length()>0) { 
remStr = remStr+",";
 };
if (isHexString(ba,token)) { 
remStr = remStr+token;
 }else if(token.equals("<A>")) { 
remStr = remStr+getRadioAddress(ba);
 }else if(token.startsWith("<S")) { 
remStr = remStr+toHexWithSeparator(ba,token.toUpperCase().replace("<S","").replace(">",""),",");
 }else if((token.toUpperCase().equals("XX"))) { 
remStr = remStr+"XX";
 }else if(token.contains("<C")) { 
// Adds one "vv" per <C marker in the token, comma-separated, so two markers give "vv,vv".
for (int c = countOccurrences(ba,token,"<C");c > 0 ;c--) {
if (c<countOccurrences(ba,token,"<C")) { 
remStr = remStr+",";
 };
remStr = remStr+"vv";
 }
;
 }else if(token.contains("<D")) { 
for (int c = countOccurrences(ba,token,"<D");c > 0 ;c--) {
if (c<countOccurrences(ba,token,"<D")) { 
remStr = remStr+",";
 };
remStr = remStr+"vv";
 }
;
 }else if(token.startsWith("{")) { 
// user defined pattern in braces
if (token.contains(":")) { 
token = token.substring((int) (token.indexOf(":")+1));
 };
// A braced table becomes one mask position that lists all table keys as alternatives.
// "{00=LSB;01=USB;}" gives the keys "00" and "01", which joinPatternRows turns into "00-01". <S
// keys are hex-encoded first so they compare against raw data.
item = token.replace(":","").replace("{","").replace("}","");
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
item = joinPatternRows(ba,entries);
 }else if (item.contains("<C")) { 
// A <C table adds one "vv" for every two "C" letters in the item, rounded down.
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
// Any failure drops only this PAT_ entry: it is logged and the key loop moves on.
logDebug(ba,"Invalid pattern definition for "+patName);
continue;
 };
if (remStr.startsWith(",")) { 
remStr = remStr.substring((int) (1));};
// The entry is stored as "NAME=" + marker + mask, and findMatchingPattern takes the name before
// the first "=".
if (main.patterns.IndexOf((Object)(patName+"="+remStr))==-1) {
main.patterns.Add((Object)(patName+"="+prefix+remStr));
 };
 };
 }
;
logDebug(ba,"End CreateList");
return "";
}


// Decodes the raw answer data of a command using the pattern stored in the preferences as "PAT_" + cmd.
public static main._parameterandvalue[] decodeParameters(BA ba,String _cmd,String _data) throws Exception{
// Walks the comma-separated pattern tokens in order and consumes the hex reply from its front.
// Fixed tokens must match, <D and <C tokens collect digits for one number assembled after the
// loop, and braced tokens yield named values. An unknown command or a header mismatch returns one
// entry named "err" with an empty value, which callers skip along with other empty values. A reply
// that yields nothing gives one entry with an empty name and value.
main._parameterandvalue[] _values = null;
String _dat = _data;
try {
List _list = new List();
_list.Initialize();
main._parameterandvalue[] _results = new main._parameterandvalue[1];
_results[0] = new main._parameterandvalue();
_values = new main._parameterandvalue[0];
_results[0].Name = "err";
_results[0].Value = "";
_list.Initialize();
String _pat = BA.ObjectToString(main.settings.GetDefault("PAT_"+_cmd,""));
// a pattern starting with "$" points to another pattern
if (_pat.startsWith("$")) {
_pat = BA.ObjectToString(main.settings.GetDefault(_pat,""));
}
// A leading bracketed marker such as "[R]" is cut off up to the first "]".
if (_pat.startsWith("[")) {
if (_pat.contains("]")) {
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
// <A> is replaced by the radio address so it is checked as a fixed header byte.
if (_vl.toUpperCase().equals("<A>")) {
_vl = getRadioAddress(ba).toUpperCase();
}
_param = new main._parameterandvalue();
// bitfield patterns are decoded separately
if (_vl.startsWith("<B;")) {
return parsePatternValues(ba,_cmd,_dat);
}
// fixed header: text (<S...>) or hex value, must match the start of the data
if (_vl.startsWith("<S") || isHexString(ba,_vl)) {
// Header tokens: the data must start with the token's hex, or decoding stops with the err entry.
// The header is consumed only when more data follows, so a reply that is nothing but the header
// stays whole for later tokens.
if (_vl.startsWith("<S")) {
_vl = toHexWithSeparator(ba,_vl.replace("<S","").replace(">",""),"").replace(",","");
}
if (!_dat.startsWith(_vl)) {
return _results;
}
if (_dat.length()>_vl.length()) {
_dat = _dat.substring(_vl.length());
}
continue;
}
// "XX" skips one byte
if (_vl.toUpperCase().equals("XX") && _dat.length()>2) {
// XX skips one byte, but only when more than one byte is left; isHexString rejects "XX", so the
// token reaches this test.
_dat = _dat.substring(2);
continue;
}
if (!_vl.startsWith("{")) {
// <Dab> appends its two position digits to _order and the next two data characters to _digits;
// <Cn> appends one position digit and two data characters. Both kinds feed the number built after
// the loop, and _reversed records which kind came last.
if (_vl.startsWith("<D")) {
_order = _order+_vl.substring(_vl.indexOf("<D")+2).substring(0,2);
_digits = _digits+_dat.substring(0,2);
if (_dat.length()>2) {
_dat = _dat.substring(2);
}
_reversed = 1;
continue;
}
// Other unbraced tokens, such as "VV", are skipped without consuming data.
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
// _sign starts as "+" for a table that sets a sign; an empty _sign means this table produced a
// value instead.
String _keysign = "-";
_sign = "+";
// A table without a name holds the command's own value. The field width is the length of the first
// key; that many data characters are looked up as a key, and the matching entry's value becomes
// the result. A value of "+" or "-" only sets the sign for the number built later. With _cmd
// "MODE", "{00=LSB;01=USB;}" and data starting "01", the result is MODE = USB.
if (!_vl.contains(":")) {
// value list for the command itself: {key=value;key=value;...}
_param = new main._parameterandvalue();
_param.Name = _cmd;
String _inner = _vl.substring(_vl.indexOf("{")+1);
String _body = _inner.substring(0,_inner.indexOf("}"));
String _key = _body.substring(0,_body.indexOf("="));
// Keys without <S are compared as raw hex. A non-hex first key is logged and skipped, without
// consuming data or adding a value.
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
// A code missing from the table keeps the parameter's value from main.currentValues, or "none" if
// there is none.
if (_body.indexOf(_fieldval+"=")==-1) {
_param.Value = BA.ObjectToString(main.currentValues.GetDefault(_param.Name,"none"));
_sign = "";
} else {
String _fromkey = _inner.substring(_inner.indexOf(_fieldval));
String _aftereq = _fromkey.substring(_fromkey.indexOf("=")+1);
_fieldval = _aftereq.substring(0,_aftereq.indexOf(";"));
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
// <S keys are text. The key is hex-encoded to get the field width, that much data is turned back
// into ASCII, and the text is looked up as "text>=". With "{<S+>=+;<S->=-;}" and data starting
// "2D", the text is "-", so _sign becomes "-" and nothing is added.
String _hexkey = toHexWithSeparator(ba,_key.replace("<S","").replace(">",""),"").replace(",","");
if (_dat.length()>_hexkey.length()) {
_fieldval = _dat.substring(0,_hexkey.length());
} else if (_dat.length()==_hexkey.length()) {
_fieldval = _dat;
}
// Data shorter than the key keeps the stored value instead of reading a field.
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
// A named field "{NAME:...}" gives an entry called NAME. When the spec has "=+" or "=-" entries
// and the part after ":" starts with <S, the first data byte is a sign character. "+" keeps "+",
// "-" gives "-", and anything else gives " "; that byte is skipped before the digits are read.
String _spec = _vl.replace("{","").replace("}","");
_param.Name = _spec.substring(0,_spec.indexOf(":"));
boolean _signed = false;
if (_spec.contains("=+") || _spec.contains("=-")) {
_spec = _spec.substring(_spec.indexOf(":")+1);
_signed = _spec.toUpperCase().startsWith("<S");
}
if (_signed) {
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
// The hex digits after "<C" are positions from the right end of the field's ASCII text. With
// "<C43210>" and data "3132333435", the text is "12345", and positions 4 down to 0 pick "12345" in
// that order. The field is as wide as the position list; an error here is logged and _vl keeps
// what was collected so far.
_fieldval = _vl.substring(_vl.indexOf("<C"));
_fieldval = _fieldval.substring(0,_fieldval.indexOf(";")).replace("<C","").replace(">","");
_vl = "";
String _ascii = hexToAscii(ba,_dat.substring(_sign.length()*2));
_flen = _fieldval.length();
for (; _fieldval.length()>0; _fieldval = _fieldval.substring(1)) {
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
// The consumed width is the field plus the sign byte, and data is consumed only when more follows.
if (_dat.length()>_flen*2) {
_dat = _dat.substring(_flen*2+_sign.length()*2);
}
_reversed = 0;
} else if (_spec.contains("<D")) {
// <D field: digits are placed into a 10 digit value at the given positions
String _dpart = _vl.substring(_vl.indexOf("<D"));
// Each <D position places a data character into a ten-digit zero field, counted from the right.
// With "<D10>" and data "34", '3' goes to position 1 and '4' to position 0, giving "0000000034".
// Because of the IsNumber check only decimal positions are used here, and the data advances by the
// length of the position list.
_fieldval = _dpart.substring(0,_dpart.indexOf(";")).replace("<D","").replace(">","");
_vl = "0000000000";
if (Common.IsNumber(_fieldval)) {
int _last = _fieldval.length()-1;
for (int _pos = 0; _pos <= _last; _pos++) {
_vl = _replacefromend(ba,_vl,parseHexDigit(ba,_fieldval.substring(_pos,_pos+1)),BA.ObjectToString(_dat.charAt(_pos)));
}
}
if (needsConversion(ba,_param.Name)) {
_param.Value = convertValue(ba,_param.Name,_vl);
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
// Coded field "{NAME:code=value;...}": the code width is twice the text length for <S codes,
// otherwise the length of the first code. With "{MODE:00=LSB;01=USB;}" and data "01", MODE becomes
// USB. A code found in neither form keeps the stored value from main.currentValues, or "none".
if (_rest.contains("<S")) {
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
String _fromcode = _spec.substring(_spec.indexOf(_code));
_vl = _fromcode.substring(_fromcode.indexOf("=")+1);
_fieldval = _vl.substring(0,_vl.indexOf(";"));
}
_param.Value = _fieldval;
if (_dat.length()>=_flen) {
_dat = _dat.substring(_flen);
}
}
// Every named field is added, even when it only kept the stored value.
_list.Add(_param);
}
// Digits from <D tokens are reordered: each digit d in _order picks the character d places from
// the right of _digits. Tokens "<D10>" and "<D32>" on data "1234" give _order "1032" and _digits
// "1234", so the value is "3412". Any sign from a sign table goes in front, and the field object
// of the last token is reused under the command name.
if (_reversed!=0 && !_order.equals("")) {
// rebuild the value from the collected digits in the order given by the pattern
int _last = _order.length()-1;
String _value = "";
for (int _pos = 0; _pos <= _last; _pos++) {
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
// Digits from <C tokens are read as ASCII text in arrival order, without reordering.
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
_param.Name = "SMETER";
break;
}
}
_list.Add(_param);
}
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
// Returns _values, which at this point is the empty array set before the pattern was read, so
// callers see no entries.
return _values;
}
}

    
   
    
    
    
    public static String applySettings(BA ba, String command) throws Exception {
        // Returns "" without decoding when no entry in main.patterns matches the reply.
        String fieldName = findMatchingPattern(ba, command);

        // look for parameters with values in the command
        if (fieldName.equals("")) return "";
        main._parameterandvalue[] decodedParams = decodeParameters(ba, fieldName, command);

        if (decodedParams.length > 0) {
            // parse the list and apply to radio; unchanged values are skipped, except PTT and meters
            for (main._parameterandvalue fieldValueSet : decodedParams) {
                if (!fieldValueSet.Value.equals("")) {
                    if (fieldName.equals("PTT") ||
                        (!mostCurrent.mainModule.currentValues.GetDefault(fieldName, "1S#&c!").equals(fieldValueSet.Value) || 
                         fieldValueSet.Name.endsWith ("METER"))) {
                        _setlabel(ba, fieldValueSet.Name, fieldValueSet.Value);
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Decrypts with B4XEncryption, using the Base64 text of the given key bytes as the password,
     * so it pairs with encryptAes called with the same bytes. Any failure is logged and yields a
     * one-byte array instead of an exception.
     */
    public static byte[] decryptAes(BA ba, byte[] packet, byte[] lastPacket) throws Exception {
        B4XEncryption aesCypher = new B4XEncryption();
        try {
            byte[] buffer = aesCypher.Decrypt(packet, stringUtils.EncodeBase64(lastPacket));
            return buffer;
        }
        catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            logDebug(ba, "Error AES Decryption): " + Common.LastException(ba).getMessage());
            return new byte[1];
        }
    }

    
    /**
     * Loads the private key from the lastPacket field, as written by generateRsaKeys, into a
     * 2048-bit RSA key holder and decrypts with PKCS#1 padding. A failure is logged and gives a
     * one-byte array.
     */
    public static byte[] decryptRsa(BA ba, byte[] packet) throws Exception {
        try {
            CipherWrapper cypher = new CipherWrapper();
            CipherWrapper.KeyPairGeneratorWrapper key = new CipherWrapper.KeyPairGeneratorWrapper();
            key.Initialize("RSA", 2048);
            cypher.Initialize("RSA/ECB/PKCS1Padding");
            key.PrivateKeyFromBytes(lastPacket);
            byte[] buffer = cypher.Decrypt(packet, key.getPrivateKey(), false);
            return (buffer);
        }
        catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            logDebug(ba, "Error RSA Decryption): " + Common.LastException(ba).getMessage());
            return new byte[1];
        }
    }
    
    
    
    /**
     * Decrypts hex text with the AES key held by the main module and returns it as trimmed UTF-8
     * text. The trim removes the space padding added by encryptAesHex, along with any spaces at
     * the ends of the original text. Empty or non-hex input and any failure give "".
     */
    public static String decryptAesHex(BA ba, String packet) throws Exception 
    {
        try{
            if (packet.equals("") || Common.Not(isHexString(ba, packet))) return "";
            CipherWrapper cypher = new CipherWrapper();

            byte[] buffer = byteConverter.HexToBytes(packet);

            cypher.Initialize("AES"); // it can be AES, AES/ECB/PKCS5Padding, AES/ECB/NoPadding or AES/ECB/PKCS7Padding
            buffer = cypher.Decrypt(buffer, mostCurrent.mainModule.aesKey.getKey(), false);
            return (byteConverter.StringFromBytes(buffer, "UTF-8").trim());
        }
        catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
            return "";
        }
    }

    
    /**
     * Encrypts with B4XEncryption using the Base64 text of the key bytes as the password, the same
     * scheme decryptAes uses. A failure is logged and gives a one-byte array.
     */
    public static byte[] encryptAes(BA ba, byte[] packet, byte[] lastPacket) throws Exception
    {
         try {
            B4XEncryption aesCypher = new B4XEncryption();
            byte[] buffer = aesCypher.Encrypt(packet, stringUtils.EncodeBase64(lastPacket));
            return buffer;
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            logDebug(ba, "Error AES Encryption): " + Common.LastException(ba).getMessage());
            return new byte[1];
        }
    }
    
    
    /**
     * Encrypts with the public key held in packetBuffer, so packetBuffer must contain encoded
     * public key bytes, such as those stored by generateRsaKeys. A failure is logged and gives a
     * one-byte array.
     */
    public static byte[] encryptRsa(BA ba, byte[] packet) throws Exception
    {
        try{
            CipherWrapper cypher = new CipherWrapper();
            CipherWrapper.KeyPairGeneratorWrapper key = new CipherWrapper.KeyPairGeneratorWrapper();
            key.Initialize("RSA", 2048);
            key.PublicKeyFromBytes(packetBuffer);
            cypher.Initialize("RSA/ECB/PKCS1Padding");
            byte[] buffer = cypher.Encrypt(packet, key.getPublicKey(), false);
            return (buffer);
        }
        catch (Exception e) {
           (ba.processBA == null ? ba : ba.processBA).setLastException(e);
           logDebug(ba, "Error RSA Encryption): " + Common.LastException(ba).getMessage());
           return new byte[1];
        }
    }

    
    
    /**
     * Encrypts with the main module's AES key and returns the result as hex, which decryptAesHex
     * reverses. Text longer than 64 characters loses everything past the 64th character.
     * Multi-byte characters make the UTF-8 buffer longer than 64 bytes. Empty text returns ""
     * without encrypting.
     */
    public static String encryptAesHex(BA ba, String packet) throws Exception 
    {
        CipherWrapper cypher = new CipherWrapper();
        byte[] buffer;
        
        if (packet.equals(""))
        {
            return "";
        }
        try{
            // pad with spaces or cut the text to exactly 64 characters
            String trail = "";
            while (packet.length() + trail.length() < 64) trail = trail + " ";
            trail = packet + trail;
            if (trail.length() > 64) trail = trail.substring(0, 64);
            buffer = trail.getBytes("UTF-8");

            cypher.Initialize("AES"); // it can be AES, AES/ECB/PKCS5Padding, AES/ECB/NoPadding or AES/ECB/PKCS7Padding
            buffer = cypher.Encrypt(buffer, mostCurrent.mainModule.aesKey.getKey(), false);
            String line = byteConverter.HexFromBytes(buffer);
            return line;
        }
        catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
            return "";
        }
    }    
    
    /**
     * Generates a new 2048-bit RSA pair and replaces any previous keys: the public key goes to
     * packetBuffer for encryptRsa and the private key to lastPacket for decryptRsa. If generation
     * fails, the error is logged and both fields keep their old contents.
     */
    public static String generateRsaKeys(BA ba) throws Exception {
        try{
            CipherWrapper.KeyPairGeneratorWrapper keyPair;
            keyPair = new anywheresoftware.b4a.agraham.encryption.CipherWrapper.KeyPairGeneratorWrapper();
            keyPair.Initialize("RSA", 2048);
            keyPair.GenerateKey();
            packetBuffer = keyPair.PublicKeyToBytes();
            lastPacket = keyPair.PrivateKeyToBytes();
        }
        catch (Exception e)
        {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            logDebug(ba, "Error generating RSA2048 key): " + Common.LastException(ba).getMessage());
        }
        return "";
    }

    /**
     * Turns an "FFnn" code into a four-digit address. A base is chosen from the model pair, the
     * VFO stored in currentValues and the band of main's current frequency (stored in Hz, compared
     * in MHz), and nn is added in hex. On the first model pair, VFO A at 14.2 MHz gives base "E5",
     * so "FF10" becomes "00F5". Input not of that form, a VFO other than A or B, or a sum longer
     * than four digits returns "".
     */
    public static String getFrequencyCode(BA ba, String singleFreqString) throws Exception 
    {
        if (singleFreqString.length() != 4 || Common.Not(singleFreqString.startsWith("FF"))) return "";
        float frequencyMhz=(float) (mostCurrent.mainModule.currentFrequency/1000000.0);
        String baseAddress = "";
        
        if (getRadioModel(ba).equals("FT817") || getRadioModel(ba).equals("FT818"))
        {
            if ((mostCurrent.mainModule.currentValues.GetDefault("VFO", "")).equals("A"))
            {
                // Bands are tested in order, so a frequency on a shared edge such as exactly 108
                // MHz takes the first band that matches.
                if ((frequencyMhz >= 1.8) && (frequencyMhz <= 2.0)) baseAddress = "7D"; // 160M
                else if ((frequencyMhz >= 3.5) && (frequencyMhz <= 4.0)) baseAddress = "97"; // 80M
                else if ((frequencyMhz >= 7.0) && (frequencyMhz <= 7.3)) baseAddress = "B1"; // 40M
                else if ((frequencyMhz >= 10.1) && (frequencyMhz <= 10.15)) baseAddress = "CB"; // 30M
                else if ((frequencyMhz >= 14.0) && (frequencyMhz <= 14.35)) baseAddress = "E5"; // 20M
                else if ((frequencyMhz >= 18.068) && (frequencyMhz <= 18.168)) baseAddress = "FF"; // 17M
                else if ((frequencyMhz >= 21.0) && (frequencyMhz <= 21.45)) baseAddress = "119"; // 15M
                else if ((frequencyMhz >= 24.89) && (frequencyMhz <= 24.99)) baseAddress = "133"; // 12M
                else if ((frequencyMhz >= 28.0) && (frequencyMhz <= 29.7)) baseAddress = "14D"; // 10M
                else if ((frequencyMhz >= 50.0) && (frequencyMhz <= 54.0)) baseAddress = "167"; // 6M
                else if ((frequencyMhz >= 88.0) && (frequencyMhz <= 108.0)) baseAddress = "181"; // FMBC
                else if ((frequencyMhz >= 108.0) && (frequencyMhz <= 137.0)) baseAddress = "19B"; // AIR
                else if ((frequencyMhz >= 144.0) && (frequencyMhz <= 148.0)) baseAddress = "1B5"; // 2M
                else if ((frequencyMhz >= 420.0) && (frequencyMhz <= 450.0)) baseAddress = "1CF"; // 70CM
                else baseAddress="1E9"; // whatever else
            }
            else if ((mostCurrent.mainModule.currentValues.GetDefault("VFO", "")).equals("B"))
            {
                if ((frequencyMhz >= 1.8) && (frequencyMhz <= 2.0)) baseAddress = "203"; // 160M
                else if ((frequencyMhz >= 3.5) && (frequencyMhz <= 4.0)) baseAddress = "21D"; // 80M
                else if ((frequencyMhz >= 7.0) && (frequencyMhz <= 7.3)) baseAddress = "237"; // 40M
                else if ((frequencyMhz >= 10.1) && (frequencyMhz <= 10.15)) baseAddress = "251"; // 30M
                else if ((frequencyMhz >= 14.0) && (frequencyMhz <= 14.35)) baseAddress = "26B"; // 20M
                else if ((frequencyMhz >= 18.068) && (frequencyMhz <= 18.168)) baseAddress = "285"; // 17M
                else if ((frequencyMhz >= 21.0) && (frequencyMhz <= 21.45)) baseAddress = "29F"; // 15M
                else if ((frequencyMhz >= 24.89) && (frequencyMhz <= 24.99)) baseAddress = "2B9"; // 12M
                else if ((frequencyMhz >= 28.0) && (frequencyMhz <= 29.7)) baseAddress = "2D3"; // 10M
                else if ((frequencyMhz >= 50.0) && (frequencyMhz <= 54.0)) baseAddress = "2ED"; // 6M
                else if ((frequencyMhz >= 88.0) && (frequencyMhz <= 108.0)) baseAddress = "307"; // FMBC
                else if ((frequencyMhz >= 108.0) && (frequencyMhz <= 137.0)) baseAddress = "321"; // AIR
                else if ((frequencyMhz >= 144.0) && (frequencyMhz <= 148.0)) baseAddress = "33B"; // 2M
                else if ((frequencyMhz >= 420.0) && (frequencyMhz <= 450.0)) baseAddress = "355"; // 70CM
                else baseAddress = "36F"; // whatever else
            }
            else return "";
        }

        else if (getRadioModel(ba).equals("FT857") || getRadioModel(ba).equals("FT897"))
        {
            if ((mostCurrent.mainModule.currentValues.GetDefault("VFO", "")).equals("A"))
                {
                if ((frequencyMhz >= 1.8) && (frequencyMhz <= 2.0)) baseAddress = "BB"; // 160M
                else if ((frequencyMhz >= 3.5) && (frequencyMhz <= 4.0)) baseAddress = "D7"; // 80M
                else if ((frequencyMhz >= 7.0) && (frequencyMhz <= 7.3)) baseAddress = "10F"; // 40M
                else if ((frequencyMhz >= 10.1) && (frequencyMhz <= 10.15)) baseAddress = "12B"; // 30M
                else if ((frequencyMhz >= 14.0) && (frequencyMhz <= 14.35)) baseAddress = "147"; // 20M
                else if ((frequencyMhz >= 18.068) && (frequencyMhz <= 18.168)) baseAddress = "163"; // 17M
                else if ((frequencyMhz >= 21.0) && (frequencyMhz <= 21.45)) baseAddress = "17F"; // 15M
                else if ((frequencyMhz >= 24.89) && (frequencyMhz <= 24.99)) baseAddress = "19B"; // 12M
                else if ((frequencyMhz >= 28.0) && (frequencyMhz <= 29.7)) baseAddress = "1B7"; // 10M
                else if ((frequencyMhz >= 50.0) && (frequencyMhz <= 54.0)) baseAddress = "1D3"; // 6M
                else if ((frequencyMhz >= 88.0) && (frequencyMhz <= 108.0)) baseAddress = "1F2"; // FMBC
                else if ((frequencyMhz >= 108.0) && (frequencyMhz <= 137.0)) baseAddress = "20B"; // AIR
                else if ((frequencyMhz >= 144.0) && (frequencyMhz <= 148.0)) baseAddress = "227"; // 2M
                else if ((frequencyMhz >= 420.0) && (frequencyMhz <= 450.0)) baseAddress = "243"; // 70CM
                else baseAddress = "25F"; // whatever else
            }
            else if ((mostCurrent.mainModule.currentValues.GetDefault("VFO", "")).equals("B") )
            {
                if ((frequencyMhz >= 1.8) && (frequencyMhz <= 2.0)) baseAddress = "27B"; // 160M
                else if ((frequencyMhz >= 3.5) && (frequencyMhz <= 4.0)) baseAddress = "297"; // 80M
                else if ((frequencyMhz >= 7.0) && (frequencyMhz <= 7.3)) baseAddress = "2CF"; // 40M
                else if ((frequencyMhz >= 10.1) && (frequencyMhz <= 10.15)) baseAddress = "2EB"; // 30M
                else if ((frequencyMhz >= 14.0) && (frequencyMhz <= 14.35)) baseAddress = "307"; // 20M
                else if ((frequencyMhz >= 18.068) && (frequencyMhz <= 18.168)) baseAddress = "323"; // 17M
                else if ((frequencyMhz >= 21.0) && (frequencyMhz <= 21.45)) baseAddress = "33F"; // 15M
                else if ((frequencyMhz >= 24.89) && (frequencyMhz <= 24.99)) baseAddress = "35B"; // 12M
                else if ((frequencyMhz >= 28.0) && (frequencyMhz <= 29.7)) baseAddress = "377"; // 10M
                else if ((frequencyMhz >= 50.0) && (frequencyMhz <= 54.0)) baseAddress = "393"; // 6M
                else if ((frequencyMhz >= 88.0) && (frequencyMhz <= 108.0)) baseAddress = "3B2"; // FMBC
                else if ((frequencyMhz >= 108.0) && (frequencyMhz <= 137.0)) baseAddress = "3CB"; // AIR
                else if ((frequencyMhz >= 144.0) && (frequencyMhz <= 148.0)) baseAddress = "3E7"; // 2M
                else if ((frequencyMhz >= 420.0) && (frequencyMhz <= 450.0)) baseAddress = "403"; // 70CM
                else baseAddress = "41F"; // whatever else
                
            }
            else return "";
        }

        
        
        // For a model outside both pairs, baseAddress stays empty and addHexStrings cannot parse
        // it, so the call throws.
        String res = addHexStrings(ba, baseAddress, singleFreqString.substring(2));
        if (res.length() > 4)
        {
            return "";
        }
        else
        {
            while (res.length() < 4)
            {
                res = ("0" + (res));
            }
        }
        return(res.toUpperCase());
    }
    
    // a value starting with "$" refers to another entry
    public static String resolveSetting(BA ba, String token) throws Exception {
        // Follows only one "$" reference: if the target again starts with "$", that text is
        // returned unchanged. A missing key gives "".
        String res = BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault(token, ""));
        if (res.startsWith("$"))
            res = BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault(res, ""));
        return (res);
    }

    public static String getModelCode(BA ba, String radioName) throws Exception
    {
        String catModelCodes[] = {
            "04|ic735",
            "08|icr7000",
            "10|ic275",
            "12|ic375",
            "14|ic475",
            "16|ic575",
            "18|ic1275",
            "1A|icr71e",
            "1C|ic751",
            "1E,ic761",
            "20|ic271",
            "22|ic471",
            "24|ic1271",
            "26|ic781",
            "28|ic725",
            "2A|icr9000",
            "2C|ic765",
            "2E|ic970",
            "30|ic726",
            "32|icr72",
            "34|icr7100",
            "38|ic728",
            "3A|ic729",
            "3C|ic737",
            "40|ic736",
            "44|ic738",
            "46|ic775",
            "48|ic706",
            "4E|ic706mkii",
            "50|ic756",
            "56|ic746",
            "58|ic706mkiig",
            "5C|ic756pro",
            "5E|ic718",
            "64|,ic756pro-ii",
            "66|ic7400",
            "66|ic746pro",
            "68|ic703",
            "6A|ic7800",
            "6E|ic756pro-iii",
            "70|ic7000",
            "74|ic7700",
            "76|ic7200",
            "7A|ic7600",
            "7C|ic9100",
            "8C|id5100",
            "88|ic7100",
            "8E|ic7851",
            "8E|ic7850",
            "90|ic2730",
            "94|ic7300",
            "98|ic7610",
            "A2|ic9700",
            "A4|ic705"
        };
                
        // Returns the first two characters of the first entry whose text ends with the model name,
        // ignoring case. Because this is a suffix match, a short name can match a longer entry. An
        // unknown name gives "00".
        int index=0;
        while (index<catModelCodes.length)
        {
            if (catModelCodes[index].toLowerCase().endsWith(radioName.toLowerCase()))
            {
                return (catModelCodes[index].toUpperCase().substring(0, 2));
            }
            index++;
        }
        return ("00");
    }
    
    /**
     * Splits at each occurrence of the separator and trims every piece and the remaining text.
     * Empty pieces between separators are kept, a trailing empty piece is dropped, and a string
     * without any separator is added untrimmed. "A, B,,C" gives A, B, "" and C, while "" gives an
     * empty list. The separator must be one character long, because the remaining text is taken
     * from one character past the separator's start.
     */
    public static List splitToList(BA ba, String splitString, String separator) throws Exception
    {
        List targetList= new List();
        targetList.Initialize();
        while (true)
        {
            if (splitString.indexOf(separator) != -1)
            {
                targetList.Add(splitString.substring(0, splitString.indexOf(separator)).trim());
                splitString = splitString.substring(splitString.indexOf(separator) + 1).trim();
            }
            else break;
        }
        if (splitString.length() > 0)
        {
            targetList.Add(splitString);
        }
        return(targetList);
    }

    /**
     * Name of the meter to poll: the METERTX setting while main reports a transmit meter, the
     * METERRX setting otherwise, defaulting to SWRMETER and SMETER.
     */
    public static String getMeterName(BA ba) throws Exception 
    {
        if (mostCurrent.mainModule.meterIsTx)
        {
            return  (BA.ObjectToString(mostCurrent.mainModule.meterSettings.GetDefault("METERTX", "SWRMETER")));
        }
        else
        {
            return (BA.ObjectToString(mostCurrent.mainModule.meterSettings.GetDefault("METERRX", "SMETER")));
        }
    }

    /**
     * Counts non-overlapping occurrences by cutting the text after each match, so "aaa" contains
     * "aa" once. searchFor must not be empty: an empty string is found at index 0 every time and
     * the loop would not end.
     */
    public static int countOccurrences(BA ba, String searchIn, String searchFor) throws Exception
    {
        int occur = 0;
        while (true)
        {
            if (searchIn.indexOf(searchFor) > -1)
            {
                occur=occur + 1;
                searchIn = searchIn.substring(searchIn.indexOf(searchFor) + searchFor.length());
            }
            else
            {
                break;
            }
        }
        return(occur);
    }

    /**
     * Gives a default value for a register. If its SET_ entry has a table, the first key from
     * getFieldNames is used; otherwise the midpoint of the third and fourth numbers of its <LIN
     * definition. "<LIN|0;255;0;100;>" gives "50", a symmetric range such as -50 to 50 gives "0",
     * and anything else gives "".
     */
    public static String getLinearCalibration(BA ba, String linSettings) throws Exception
    {
        if (Common.Not(mostCurrent.mainModule.settings.IsInitialized()))
        {
            return("");
        }
        List splitList = new List();
        List calibration = getFieldNames(ba, linSettings);

        if (calibration.getSize() > 0)
            return (BA.ObjectToString(calibration.Get(0)));
        else
            // otherwise use the middle of the <LIN|...> range from the stored setting
            {
                String definition = BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault("SET_" + linSettings, ""));
                if (definition.indexOf("<LIN") < 0) return "";
                definition = definition.substring(definition.indexOf("<LIN"));
                definition = definition.replace(">", "");
                if (definition.startsWith("<LIN|") && definition.contains(";"))
                    {
                        splitList = splitToList(ba, definition, ";");
                        if (splitList.getSize() > 3)
                        {
                            if ((float) BA.ObjectToNumber(splitList.Get(2)) == -1 * (float) BA.ObjectToNumber(splitList.Get(3)))
                                return("0");
                            else {
                                double calibrationMin= BA.ObjectToNumber(splitList.Get(2));
                                double calibrationMax= BA.ObjectToNumber(splitList.Get(3));
                                double middlePoint=(calibrationMin+calibrationMax)/2.0;
                                return (BA.NumberToString(middlePoint));
                           }
                        } 
                    }
                return "";
            } 
    }


	/**
	 * Refills main.settableParams with every SET_ parameter that has a definition, except POWER,
	 * PTT and FREQ. It also refills main.readableParams with those parameters whose resolved READ_
	 * command is not already covered. The CAT loop cycles through readableParams while sm.isReady
	 * is true.
	 */
	public static String collectReadCommands(BA ba) throws Exception {
		if (Common.Not(main.settings.IsInitialized())) {
			return "";
		}
		
		main.settableParams.Initialize();
		main.readableParams.Initialize();
		
		// read commands already covered, so each one is queued only once
		List commandsList = new List();
		commandsList.Initialize();
		
		BA.IterableList keys = main.settings.Keys();
		int size = keys.getSize();
		for (int i = 0; i < size; i++) {
			String commandName = BA.ObjectToString(keys.Get(i));
			if (commandName.startsWith("SET_")) {
				Object parameterValue = main.settings.GetDefault(commandName, "");
				if (!parameterValue.equals("") && !commandName.equals("SET_POWER") && !commandName.equals("SET_PTT") && !commandName.equals("SET_FREQ")) {
					String valueGetName = commandName.replace("SET_", "");
					main.settableParams.Add(valueGetName);
					if (commandsList.IndexOf(resolveSetting(ba, "READ_" + valueGetName)) == -1) {
						main.readableParams.Add(valueGetName);
						commandsList.Add(resolveSetting(ba, "READ_" + valueGetName));
					}
				}
			}
		}
		
		return "";
	}

	/**
	 * Collects the keys of a SET_ table. The text after "{PARAM:", or after the first "{", up to
	 * "}" is split at ";", and the part before each "=" is kept, so "{MODE:LSB=00;USB=01;}" gives
	 * LSB and USB. <LIN definitions, missing entries and text without "}" give an empty list, and
	 * an entry starting with "=" is skipped.
	 */
	public static List getFieldNames(BA ba, String param) throws Exception {
		List fnames = new List();
		List vals = new List();
		
		fnames.Initialize();
		
		if (!Common.Not(main.settings.IsInitialized())) {
			String replypattern = BA.ObjectToString(main.settings.GetDefault("SET_" + param, ""));
			
			if (replypattern.contains("<LIN|") || replypattern.trim().equals("")) {
				return fnames;
			}
			
			if (replypattern.contains("{" + param + ":")) {
				replypattern = replypattern.substring(replypattern.indexOf("{" + param + ":") + 2 + param.length());
			} else if (replypattern.contains("{")) {
				replypattern = replypattern.substring(replypattern.indexOf("{") + 1);
			}
			
			if (Common.Not(replypattern.contains("}"))) {
				return fnames;
			}
			
			replypattern = replypattern.substring(0, replypattern.indexOf("}"));
			vals = splitToList(ba, replypattern, ";");
			
			for (int i0 = 0; i0 < vals.getSize(); i0++) {
				String nameValPair = BA.ObjectToString(vals.Get(i0));
				if (nameValPair.contains("=") && nameValPair.indexOf("=") != 0) {
					String fieldName = nameValPair.substring(0, nameValPair.indexOf("="));
					fnames.Add(fieldName);
				}
			}
		}
		
		return fnames;
	}

	/**
	 * Decodes a bitfield reply. The first token "<B;...;>" lists one digit per bit and then one
	 * "x:NAME" per field; field k owns the bits marked with digit k. Those bits must be
	 * contiguous, because only the first position and the count are kept. Each later token
	 * "{NAME:...}" must name the fields in the same order and holds either LIN for a scaled number
	 * or a table keyed by the bit string or its hex. A mismatch or an error returns a single empty
	 * entry.
	 */
	public static main._parameterandvalue[] parsePatternValues(BA ba, String parcode, String hexReply) throws Exception {
		List parametersList = new List();
		List patterndef = new List();
		
		parametersList.Initialize();
		String pattern = BA.ObjectToString(main.settings.GetDefault("PAT_" + parcode, ""));
		
		// a pattern starting with '$' refers to another stored pattern
		if (pattern.startsWith("$")) {
			pattern = BA.ObjectToString(main.settings.GetDefault(pattern, ""));
		}
		
		main._parameterandvalue[] _parameters = new main._parameterandvalue[1];
		_parameters[0] = new main._parameterandvalue();
		_parameters[0].Name = "";
		_parameters[0].Value = "";
		
		if (pattern.equals("") || !pattern.toUpperCase().startsWith("<B;")) {
			return _parameters;
		}
		
		patterndef = splitToList(ba, pattern, ",");
		parametersList.Initialize();
		
		if (patterndef.getSize() < 2) {
			return _parameters;
		}
		
		try {
			String binstr = BA.ObjectToString(patterndef.Get(0));
			binstr = binstr.replace("<B;", "").replace("<b;", "").replace(";>", "");
			
			List defs = splitToList(ba, binstr, ";");
			int numofdigits;
			numofdigits = 0;
			
			for (int i0 = 0; i0 < defs.getSize(); i0++) {
				if (Common.Not(BA.ObjectToString(defs.Get(i0)).contains(":"))) {
					numofdigits++;
				}
			}
			
			if (defs.getSize() < 2) {
				return _parameters;
			}
			
			// bit layout: each digit marks the parameter number owning that bit
			String patterns = "";
			for (int i1 = 0; i1 < numofdigits; i1++) {
				patterns += BA.ObjectToString(defs.Get(i1));
			}
			
			for (int i2 = 0; i2 <= numofdigits - 1; i2++) {
				defs.RemoveAt(0);
			}
			
			int c = 0;
			for (int i3 = 0; i3 < defs.getSize(); i3++) {
				String defstring = BA.ObjectToString(defs.Get(i3));
				main._binparamdef def = new main._binparamdef();
				def.name = defstring.substring(defstring.indexOf(":") + 1);
				c++;
				def.start = patterns.indexOf(BA.NumberToString(c));
				def.bits = countOccurrences(ba, patterns, BA.NumberToString(c));
				parametersList.Add(def);
			}
			
			patterndef.RemoveAt(0);
			// The reply is expanded to four bits per hex digit so the bit positions line up with
			// the layout string.
			String binary = hexToBinary(ba, hexReply, hexReply.length() * 4).replace(" ", "");
			
			main._parameterandvalue[] values = new main._parameterandvalue[defs.getSize()];
			for (int i4 = 0; i4 < values.length; i4++) {
				values[i4] = new main._parameterandvalue();
			}
			
			int sc = 0;
			// Example: layout "<B;1;1;2;2;2;2;2;2;1:AGC;2:LEVEL;>" and reply "5A" give the bits
			// 01011010. AGC takes "01" and looks up "01=", and LEVEL takes "011010", which is 26
			// before convertValue.
			for (int i5 = 0; i5 < patterndef.getSize(); i5++) {
				String curpattern = BA.ObjectToString(patterndef.Get(i5));
				curpattern = curpattern.replace("{", "").replace("}", "").replace("<", "").replace(">", "");
				main._binparamdef definition = (main._binparamdef) parametersList.Get(sc);
				
				String parName = curpattern.substring(0, curpattern.indexOf(":"));
				if (!definition.name.equals(parName)) {
					return _parameters;
				}
				
				curpattern = curpattern.substring(curpattern.indexOf(":") + 1);
				String fVal = binary.substring(definition.start, definition.start + definition.bits);
				String szValue = "?";
				
				// A LIN field is converted only when the command has a SET_ entry, and the
				// conversion uses the field's own SET_ definition.
				if (curpattern.startsWith("LIN")) {
					szValue = BA.NumberToString(binaryToInt(ba, fVal));
					Object tmpSlider = main.settings.GetDefault("SET_" + parcode, "");
					if (!tmpSlider.equals("")) {
						szValue = convertValue(ba, definition.name, szValue);
					}
				} else if (curpattern.indexOf(fVal + "=") >= 0) {
					curpattern = curpattern.substring(curpattern.indexOf(fVal + "="));
					szValue = curpattern.substring(curpattern.indexOf("=") + 1, curpattern.indexOf(";"));
				} else {
					fVal = binaryToHex(ba, fVal);
					if (curpattern.indexOf(fVal + "=") >= 0) {
						curpattern = curpattern.substring(curpattern.indexOf(fVal + "="));
						szValue = curpattern.substring(curpattern.indexOf("=") + 1, curpattern.indexOf(";"));
					}
				}
				
				values[sc].Name = definition.name;
				values[sc].Value = szValue;
				sc++;
			}
			return values;
		} catch (Exception e0) {
			(ba.processBA == null ? ba : ba.processBA).setLastException(e0);
			logDebug(ba, "Error parsing pattern definition for " + parcode + " - " + Common.LastException(ba).getMessage());
		}
		
		return _parameters;
	}

	/**
	 * Reads a power value from the SET_ entry of the current power key. For a <LIN definition it
	 * is the fourth number ("<LIN|0;255;0;100;>" gives 100); for a table it is the key of the last
	 * entry ("{5=00;10=01;}" gives 10). Anything that is not a number gives 0.
	 */
	public static float getTxPower(BA ba) throws Exception {
		float txPower = 0f;
		String value = BA.ObjectToString(main.settings.GetDefault("SET_" + getTxPowerKey(ba), ""));
		if (value.trim().equals("")) {
			return txPower;
		}
		
		if (value.contains("<LIN")) {
			String tmpVal = value.substring(value.indexOf("<LIN"));
			List vals = splitToList(ba, tmpVal, ";");
			if (vals.getSize() > 3) {
				value = BA.ObjectToString(vals.Get(3));
			} else {
				value = "";
			}
		} else if (value.contains("{") && value.contains("}") && value.indexOf("}") > value.indexOf("{")) {
			value = value.substring(value.indexOf("{") + 1, value.indexOf("}"));
			List vals1 = splitToList(ba, value, ";");
			value = BA.ObjectToString(vals1.Get(vals1.getSize() - 1));
			// The name before '=' is the power value, e.g. "5=..." gives 5.
			if (value.indexOf("=") > 0) {
				value = value.substring(0, value.indexOf("="));
			} else {
				value = "";
			}
		}
		
		if (Common.IsNumber(value)) {
			txPower = (float) Double.parseDouble(value);
		}
		
		return txPower;
	}

	/**
	 * Splits at the first "=", so "a=b=c" gives name "a" and value "b=c". An empty name or an
	 * empty value leaves both fields as Initialize set them.
	 */
	public static main._parameterandvalue parseNameValue(BA ba, String nvpair) throws Exception {
		main._parameterandvalue item = new main._parameterandvalue();
		item.Initialize();
		
		if (nvpair.contains("=") && nvpair.indexOf("=") > 0 && nvpair.indexOf("=") < (nvpair.length() - 1)) {
			item.Name = nvpair.substring(0, nvpair.indexOf("="));
			item.Value = nvpair.substring(nvpair.indexOf("=") + 1);
		}
		
		return item;
	}

	/**
	 * TXPWR is used when it is defined. Otherwise the frequency, rounded to whole MHz, picks a
	 * band key: below 50 HF, 50 to 55 6M, 56 to 72 4M, 73 to 147 VHF, 400 and up UHF, and no key
	 * for 148 to 399. 145.5 MHz rounds to 146 and gives TXPWRVHF.
	 */
	public static String getTxPowerKey(BA ba) throws Exception {
		if (!main.settings.GetDefault("SET_" + "TXPWR", "").equals("")) {
			return "TXPWR";
		} else {
			// frequency in MHz selects the band specific setting
			int band = (int) (Common.Round(main.currentFrequency / 1000000.0));
			
			if (band < 50) {
				return "TXPWRHF";
			} else if (band < 56) {
				return "TXPWR6M";
			} else if (band < 73) {
				return "TXPWR4M";
			} else if (band < 148) {
				return "TXPWRVHF";
			} else if (band >= 400) {
				return "TXPWRUHF";
			}
			return "";
		}
	}

	/**
	 * Returns main's cached list when it has entries; otherwise calls main's Get_UD_Params sub and
	 * wraps the java.util.List it returns.
	 */
	public static List getUserDefinedParams(BA ba) throws Exception {
		if (hasCachedUserParams(ba)) {
			return main.userDefinedParams;
		}
		
		List aList = new List();
		return (List) AbsObjectWrapper.ConvertToWrapper(aList, (java.util.List) Common.CallSubNew(ba.processBA != null ? ba.processBA : ba, main.getObject(), "Get_UD_Params"));
	}

	/**
	 * Any numeric text is returned as its value, so "12" gives 12. A to F in either case give 10
	 * to 15, and anything else gives 0.
	 */
	public static int parseHexDigit(BA ba, String sDigit) throws Exception {
		if (Common.IsNumber(sDigit)) {
			return (int) (0d + Double.parseDouble(sDigit));
		} else if (sDigit.toUpperCase().equals("A")) {
			return 10;
		} else if (sDigit.toUpperCase().equals("B")) {
			return 11;
		} else if (sDigit.toUpperCase().equals("C")) {
			return 12;
		} else if (sDigit.toUpperCase().equals("D")) {
			return 13;
		} else if (sDigit.toUpperCase().equals("E")) {
			return 14;
		} else if (sDigit.toUpperCase().equals("F")) {
			return 15;
		} else {
			return 0;
		}
	}

	// bitlen 999 returns the bits grouped by bytes, separated by "_"
	public static String hexToBinary(BA ba, String hexstr, int bitlen) throws Exception {
		// Each hex digit becomes four bits, and any other character becomes "0000". With a normal
		// bitlen the result is cut from the left or zero-padded to that length, so "1F" with 6
		// gives "011111". With 999 it is padded to whole bytes and grouped, so "1F3" gives
		// "00000001_11110011".
		String smerge, ssegment, curdigit;
		smerge = "";

		for (int i0 = 0; i0 <= hexstr.length() - 1; i0++) {
			curdigit = (hexstr.substring(i0, i0 + 1)).toLowerCase();
			ssegment = "";
			
			if (curdigit.equals("0")) {
				ssegment = "0000";
			} else if (curdigit.equals("1")) {
				ssegment = "0001";
			} else if (curdigit.equals("2")) {
				ssegment = "0010";
			} else if (curdigit.equals("3")) {
				ssegment = "0011";
			} else if (curdigit.equals("4")) {
				ssegment = "0100";
			} else if (curdigit.equals("5")) {
				ssegment = "0101";
			} else if (curdigit.equals("6")) {
				ssegment = "0110";
			} else if (curdigit.equals("7")) {
				ssegment = "0111";
			} else if (curdigit.equals("8")) {
				ssegment = "1000";
			} else if (curdigit.equals("9")) {
				ssegment = "1001";
			} else if (curdigit.equals("a")) {
				ssegment = "1010";
			} else if (curdigit.equals("b")) {
				ssegment = "1011";
			} else if (curdigit.equals("c")) {
				ssegment = "1100";
			} else if (curdigit.equals("d")) {
				ssegment = "1101";
			} else if (curdigit.equals("e")) {
				ssegment = "1110";
			} else if (curdigit.equals("f")) {
				ssegment = "1111";
			} else {
				ssegment = "0000";
			}
			smerge = smerge + ssegment;
		}
		
		int ii;
		if (bitlen != 999) {
			if (smerge.length() > bitlen) {
				ii = smerge.length() - bitlen;
				smerge = smerge.substring(ii);
			}
			while (smerge.length() < bitlen) {
				smerge = "0" + smerge;
			}
		} else {
			ii = (int) (Common.Round((double) smerge.length() / 8) * 8);
			while (smerge.length() < ii) {
				smerge = "0" + smerge;
			}
			
			String regrouped = "";
			for (int i3 = 0; i3 <= smerge.length() - 8; i3 += 8) {
				if (i3 != 0) {
					double h = (double) i3 / 8;
					if (h == Common.Round(h)) {
						regrouped = regrouped + "_";
					}
				}
				regrouped = regrouped + smerge.substring(i3, i3 + 8);
			}
			smerge = regrouped;
		}
		return smerge;
	}

	/**
	 * Returns the signed byte for one or two hex digits, so "FF" gives -1; more than two digits
	 * give 0.
	 */
	public static byte hexToByte(BA ba, String shb) throws Exception {
		if (shb.length() > 2) {
			return 0;
		}
		String _str = shb.length() == 1 ? ("0" + shb) : shb;
		return byteConverter.HexToBytes(_str)[0];
	}

	/**
	 * Unsigned value of one or two hex digits: "FF" gives 255 and "A" gives 10.
	 */
	public static int hexByteToInt(BA ba, String sbyte) throws Exception {
		if (sbyte.length() > 2) {
			return 0;
		}
		String _str = sbyte.length() == 1 ? ("0" + sbyte) : sbyte;
		return _unsignedbyte(ba, hexToByte(ba, _str));
	}

	/**
	 * Reads up to four hex digits as a 16-bit value: "1F4" is padded to "01F4" and gives 1 * 256 +
	 * 244 = 500. Longer input gives 0.
	 */
	public static int hexWordToInt(BA ba, String sbyte) throws Exception {
		if (sbyte.length() > 4) {
			return 0;
		}
		
		int hibyte, lobyte;
		while (sbyte.length() < 4) {
			sbyte = "0" + sbyte;
		}
		hibyte = hexByteToInt(ba, sbyte.substring(0, 2));
		lobyte = hexByteToInt(ba, sbyte.substring(2));
		return hibyte * 256 + lobyte;
	}

	/**
	 * Decodes hex bytes as UTF-8 text, so "3132" gives "12"; non-hex or empty input gives "".
	 */
	public static String hexToAscii(BA ba, String hexstr) throws Exception {
		if (Common.Not(isHexString(ba, hexstr))) {
			return "";
		}
		return byteConverter.StringFromBytes(byteConverter.HexToBytes(hexstr), "UTF-8");
	}

	/**
	 * Works only for brand settings exactly equal to the two uppercase names tested here. It
	 * returns RADIOADDRESS if that is set, otherwise the model code from getModelCode. Any other
	 * brand gets "", so "<A>" adds nothing for it.
	 */
	public static String getRadioAddress(BA ba) throws Exception {
		String maddress;
		
		if (!_getradiobrand(ba).equals("ICOM") && !_getradiobrand(ba).equals("XIEGU")) {
			return "";
		}
		
		maddress = BA.ObjectToString(main.settings.GetDefault("RADIOADDRESS", ""));
		if (maddress.equals("")) {
			maddress = getModelCode(ba, getRadioModel(ba));
		}
		return maddress;
	}

	/**
	 * Zero-pads the binary form of num to length, so 5 with 8 gives "00000101". A form longer than
	 * length gives "", which includes negative numbers for any length below 32.
	 */
	public static String toBinaryString(BA ba, int num, int length) throws Exception {
		int paddingneeded;
		String sreply;
		sreply = Common.Bit.ToBinaryString(num);
		if (sreply.length() > length) {
			return "";
		}
		paddingneeded = length - sreply.length();
		for (int i0 = 0; i0 <= paddingneeded - 1; i0++) {
			sreply = "0" + sreply;
		}
		return sreply;
	}

	/**
	 * Keeps the last four hex digits of the eight-digit form that IntsToBytes gives for one int.
	 */
	public static String intToHexWord(BA ba, int n) throws Exception {
		int[] a = new int[1];
		a[0] = n;
		byte[] b = byteConverter.IntsToBytes(a);
		String s = byteConverter.HexFromBytes(b);
		s = s.substring(s.length() - 4);
		return s;
	}

	/**
	 * True for the first two model names, compared ignoring case; _isft8x7_like accepts three more
	 * names.
	 */
	public static boolean _isft817_like(BA ba) throws Exception {
		return getRadioModel(ba).toUpperCase().equals("FT817") || getRadioModel(ba).toUpperCase().equals("FT818");
	}

	public static boolean _isft8x7_like(BA ba) throws Exception {
		return (getRadioModel(ba).toUpperCase().equals("FT817") || getRadioModel(ba).toUpperCase().equals("FT818") || getRadioModel(ba).toUpperCase().equals("FT857") || getRadioModel(ba).toUpperCase().equals("FT897") || getRadioModel(ba).toLowerCase().equals("ubitx"));
	}



/**
 * Forwards the text to _writelog on the module held in _psmodule and returns "".
 */
public static String logDebug(BA ba, String _s) throws Exception{
mostCurrent._psmodule._writelog(ba, _s);
return "";
}

/**
 * Same as logDebug, but any exception from logging is swallowed, so it can be called from code
 * that does not declare exceptions.
 */
public static String logMessage(BA ba, String _text) {
try {
logDebug(ba, _text);
} catch (Exception e) {
}
return "";
}

/**
 * The colour argument is ignored.
 */
public static String logMessageColor(BA ba, String _text, int _color) {
return logMessage(ba, _text);
}

/**
 * True when main's user-defined list is initialised and not empty; getUserDefinedParams then
 * returns that list without calling main.
 */
public static boolean hasCachedUserParams(BA ba) {
return main.userDefinedParams.IsInitialized() && main.userDefinedParams.getSize() > 0;
}

/**
 * Sets main's polling pause flag. Only when the connection mode is "" is the new state also sent
 * as the raw text "POLLINGPAUSE=ON" or "POLLINGPAUSE=OFF".
 */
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

/**
 * Resets the module's static state: empty key arrays, isReady false, a fresh _pkt_cat and new
 * helper objects. Calling it again discards any generated RSA keys.
 */
public static String  _process_globals() throws Exception{
lastPacket = new byte[0];
packetBuffer = new byte[0];
isReady = false;
_pkt_cat = main._makepacket(new byte[]{}, 391000);
byteConverter = new ByteConverter();
stringUtils = new StringUtils();
return "";
}

/**
 * Returns the brand setting as stored, or "" when it is unset; callers compare it in different
 * ways (lowercased, contains, exact match).
 */
public static String _getradiobrand(BA ba) throws Exception{
return BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault((Object)("RADIOBRAND"),(Object)("")));
}

public static String getRadioModel(BA ba) throws Exception{
return BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault((Object)("RADIOMODEL"),(Object)("")));
}

/**
 * Replaces packetBuffer with a new zero-filled array of _sz bytes; a negative size throws.
 */
public static String _re_dim_pk(BA ba, int _sz) throws Exception{
packetBuffer = new byte[_sz];
return "";
}

/**
 * Queues FREQ=READ once, then requests a READ for each pending command through _setparameter,
 * which skips commands that are already queued.
 */
public static String _readallparameters(BA ba) throws Exception{
logDebug(ba, "read all parameters");
if (mostCurrent.mainModule.commandQueue.IndexOf((Object)("FREQ=READ"))<0) {
mostCurrent.mainModule.commandQueue.Add((Object)("FREQ=READ"));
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
// Offset 0 is the last character, so ("0000000000", 1, "3") gives "0000000030". An offset outside
// the string returns it unchanged, and a longer sub makes the result longer.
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

/**
 * Writes hex text to the radio: to the USB serial port in USB mode, to the async stream otherwise,
 * then signals main through Tx_Pulse. Text shorter than two characters is ignored, and non-hex
 * text is only logged. When both the tx prefix and suffix are set, the command is also added to
 * _txqueue.
 */
public static String  _sendhexcommand(BA ba, String _s) throws Exception{
if (_s.length()<2) {
return "";
 }
if (_s.length()==10 && _s.toLowerCase().endsWith("") && _isft8x7_like(ba)) {
_notifymain(ba, "You are trying to send a forbidden command!",Colors.Yellow);
return "";
 }
if (isHexString(ba, _s)) {
logDebug(ba, "sending hex data: "+_s);
if (!mostCurrent.mainModule._txprefix.trim().equals("") && !mostCurrent.mainModule._txsuffix.trim().equals("")) {
mostCurrent.mainModule._txqueue.Add((Object)(_s));
 }
if (_getconnectionmode(ba).equals("USB")) {
mostCurrent._catsrv._usbserial.Write(byteConverter.HexToBytes(_s));
 }else {
mostCurrent._catsrv._asyncstreams.Write(byteConverter.HexToBytes(_s));
 }
_sendtxpulse(ba);
 }else {
logDebug(ba, "sending non hex data: "+_s);
 }
return "";
}

/**
 * Applies or requests one parameter, and does nothing while disconnected. A set updates the label
 * and main.currentValues at once, before the radio answers. In mode "" the request goes out as raw
 * text "PARAM=VALUE", and a frequency set also pauses polling and starts pollTimer. In other modes
 * the request is queued for the CAT loop unless identical text is already queued, so two different
 * values for one parameter are both queued.
 */
public static String  _setparameter(BA ba, String _param,String _newvalue) throws Exception{
if (Common.Not(mostCurrent.mainModule._isconnected)) {
return "";
 }
if (_getconnectionmode(ba).equals("")) {
mostCurrent.mainModule._connectionstate = 0;
 }
if (_newvalue.equals("READ") == false) {
_setlabel(ba, _param,_newvalue);
mostCurrent.mainModule.currentValues.Put((Object)(_param),(Object)(_newvalue));
 }
if (_getconnectionmode(ba).equals("")) {
_sendtxpulse(ba);
final String _s = _param+"="+_newvalue;
_writeraw(ba, _s,_pkt_cat);
if (_newvalue.equals("READ") == false && _param.equals("FREQ")) {
mostCurrent.mainModule._pollingpaused = true;
mostCurrent.mainModule.retryCount = 0;
mostCurrent.mainModule.pollTimer.setEnabled(true);
 }
 }else if(_param.equals("") && _newvalue.equals("READ") == false) {
if (_getconnectionmode(ba).equals("USB")) {
if (!mostCurrent.mainModule.settings.GetDefault((Object)("PTTLINE"),(Object)("")).equals("")) {
if (_newvalue.equals("OFF")) {
Common.CallSubNew(ba.processBA != null ? ba.processBA : ba,"","");
 }else if(_newvalue.equals("")) {
Common.CallSubNew(ba.processBA != null ? ba.processBA : ba,"","");
 }
return "";
 }
 }
if (mostCurrent.mainModule.commandQueue.IndexOf((Object)(_param+"="+_newvalue))<0) {
mostCurrent.mainModule.commandQueue.Add((Object)(_param+"="+_newvalue));
 }
 }else {
if (mostCurrent.mainModule.commandQueue.IndexOf((Object)(_param+"="+_newvalue))<0) {
mostCurrent.mainModule.commandQueue.Add((Object)(_param+"="+_newvalue));
 }
 }
return "";
}

/**
 * Passes the value to main's Set_Label sub. The service's Send_Label is called only when
 * _issuspended is true and polling is not paused.
 */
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

/**
 * Returns a new list of the items as strings, cut to _size or filled with " ". Ten items with size
 * 8 keep the first eight; three items get five fillers.
 */
public static List  padList(BA ba, List _l,int _size) throws Exception{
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

/**
 * Returns the hex of the text's UTF-8 bytes, joined into one string for an empty separator or one
 * byte per piece otherwise: "12" with "," gives "31,32".
 */
public static String  toHexWithSeparator(BA ba, String _str,String _sep) throws Exception{
final String _hexvalue = byteConverter.HexFromBytes(byteConverter.StringToBytes(_str,"UTF-8"));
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

/**
 * Calls main's Tx_Pulse sub, in the process context when there is one.
 */
public static String  _sendtxpulse(BA ba) throws Exception{
BA callerBA = ba.processBA != null ? ba.processBA : ba;
Common.CallSubNew(callerBA,mostCurrent.mainModule.getObject(),"Tx_Pulse");
return "";
}

public static boolean  _isconfigempty(BA ba) throws Exception{
if (mostCurrent.mainModule.settings.GetDefault((Object)(""),(Object)("")).equals("")) {
return true;
 }
return false;
}

/**
 * Sends the _reply hex decoded as a prefix, followed by the UTF-8 bytes of the text. Nothing is
 * sent unless the async stream is initialised, main is connected and sending is enabled.
 */
public static String  _writeraw(BA ba, String _pkt,String _reply) throws Exception{
if (mostCurrent._catsrv._asyncstreams.IsInitialized() && mostCurrent.mainModule._isconnected==Common.True) {
if (mostCurrent.mainModule._sendenabled) {
mostCurrent._catsrv._asyncstreams.Write(_prefixhexbytes(ba, byteConverter.StringToBytes(_pkt,"UTF-8"),_reply));
 }
 }
return "";
}

// Converts a signed byte to its unsigned value (0..255)
public static int _unsignedbyte(BA ba, byte _b) throws Exception{
// Example: -56 gives 200, and 100 stays 100.
if (_b >= 0) {
return _b;
 }
return _b + 256;
}

public static boolean _issuspended(BA ba) throws Exception{
return false;
}

    /**
     * Main CAT loop: sends the queued commands to the radio and, when the queue is empty,
     * queues the periodic polling reads.
     */
    public static class ResumableSub_CatLoopV4 extends BA.ResumableSub {
        /**
         * Decoded replies and loop positions are fields rather than locals, because resume returns
         * at every Sleep and must pick up where it stopped.
         */
        main._parameterandvalue[] _pavFreq;
        main._parameterandvalue[] _pavParam;
        int _pavFreqLen;
        int _pavParamLen;
        int _pavFreqIndex;
        int _pavParamIndex;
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
        /**
         * Deadline for the current reply wait, in DateTime ticks; each wait allows 100 ms.
         */
        long _itimeout = 0L;
        /**
         * Lowercase brand, read once when the loop starts, so later changes to the setting are not
         * seen.
         */
        String _brd = "";
        /**
         * Round-robin position shared by the readableParams and readings polling branches. It
         * advances after every polling pass and is reset when it passes the end of the list in
         * use.
         */
        int _idxparameter = 0;
        main._parameterandvalue[] _pav = null;
        main._parameterandvalue _pv = null;
        List _lst = null;
        List _lst2 = null;
        String _p = "";
        BA _ba;
        sm parent;

        public ResumableSub_CatLoopV4(sm parent, BA ba) {
            this.parent = parent;
            _ba = ba;
        }

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                return;
                            case 0:
                                // Yields once before starting; state 303 then resets the working
                                // fields and reads the brand.
                                state = 1;
                                Common.Sleep(_ba, this, 0);
                                state = 303;
                                return;
                            case 1:
                                // The loop keeps going only while main.catLoopRunning is true;
                                // otherwise it ends at state -1.
                                state = 302;
                                if (mostCurrent.mainModule.catLoopRunning) {
                                    state = 3;
                                }
                                continue;
                            case 3:
                                state = 4;
                                continue;
                            case 4:
                                // Queued commands come first. Polling queues new reads only when
                                // the queue is empty and main.radioBusy is false; otherwise the
                                // pass just waits.
                                state = 296;
                                if (mostCurrent.mainModule.commandQueue.getSize() > 0) {
                                    state = 6;
                                    continue;
                                }
                                if (Common.Not(mostCurrent.mainModule.radioBusy)) {
                                    state = 184;
                                }
                                continue;
                            case 6:
                                state = 7;
                                // Takes the oldest "PARAM=VALUE" entry and removes it before
                                // handling it, so a failing command is not retried.
                                _cmd = BA.ObjectToString(mostCurrent.mainModule.commandQueue.Get(0));
                                _param = _cmd.substring(0, _cmd.indexOf("="));
                                _val = _cmd.substring(_cmd.indexOf("=") + 1);
                                mostCurrent.mainModule.commandQueue.RemoveAt(0);
                                continue;
                            case 7:
                                state = 182;
                                if (_val.equals("READ")) {
                                    state = 9;
                                    continue;
                                }
                                state = 65;
                                continue;
                            case 9:
                                state = 10;
                                // The resolved READ_ definition is kept in _t for the <RE
                                // reply-length check further on.
                                _t = BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault("READ_" + _param, ""));
                                continue;
                            case 10:
                                state = 15;
                                if (_t.startsWith("$")) {
                                    state = 12;
                                }
                                continue;
                            case 12:
                                state = 15;
                                _t = BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault(_t, ""));
                                continue;
                            case 15:
                                state = 16;
                                _s = sm._buildcommand(_ba, _param, "READ");
                                // The reply buffer and flag are cleared before sending, so the
                                // wait only sees the answer to this command; they are filled while
                                // this sub sleeps.
                                mostCurrent.mainModule.replyBuffer = "";
                                mostCurrent.mainModule.awaitingReply = false;
                                continue;
                            case 16:
                                state = 21;
                                // A build error is logged and an empty build sends nothing, but
                                // the reply wait still runs.
                                if (_s.endsWith("err")) {
                                    state = 18;
                                    continue;
                                }
                                if (!_s.equals("")) {
                                    state = 20;
                                }
                                continue;
                            case 18:
                                state = 21;
                                sm.logDebug(_ba, "Read Cmd Error: " + _s);
                                continue;
                            case 20:
                                state = 21;
                                sm._sendhexcommand(_ba, _s);
                                continue;
                            case 21:
                                state = 22;
                                _itimeout = DateTime.getNow() + 100L;
                                continue;
                            case 22:
                                // wait for the reply until the timeout
                                state = 63;
                                // The buffer is checked every 2 ms until the 100 ms deadline
                                // passes.
                                if (DateTime.getNow() < _itimeout) {
                                    state = 24;
                                }
                                continue;
                            case 24:
                                state = 25;
                                Common.Sleep(_ba, this, 2);
                                state = 304;
                                return;
                            case 25:
                                state = 62;
                                // Only the models matched by _isft8x7_like are decoded here, by
                                // reply length. For other radios the wait ends early when
                                // awaitingReply is set but nothing has arrived, and otherwise runs
                                // until the deadline.
                                if (sm._isft8x7_like(_ba)) {
                                    state = 27;
                                    continue;
                                }
                                if (mostCurrent.mainModule.awaitingReply
                                        && mostCurrent.mainModule.replyBuffer.equals("")) {
                                    state = 61;
                                }
                                continue;
                            case 27:
                                state = 28;
                                continue;
                            case 28:
                                // the reply length tells whether the awaited answer is complete
                                state = 59;
                                // Completion is judged by length. More than 10 characters are
                                // discarded and the wait ends, and exactly 10 for FREQ or MODE are
                                // decoded as FREQ. The reply is decoded under the parameter at 2
                                // characters for SMETER or PTT, 2 or 4 for an eight-letter meter
                                // name, or 4 for an <RE definition. Any other length keeps
                                // waiting, because a continue inside the labeled block leaves
                                // state 59, which returns to the deadline test.
                                if (mostCurrent.mainModule.replyBuffer.length() > 10) {
                                    state = 30;
                                    continue;
                                }
                                if (_param.equals("FREQ") || _param.equals("MODE")) {
                                    if (mostCurrent.mainModule.replyBuffer.length() == 10) {
                                        state = 32;
                                        continue;
                                    }
                                }
                                complete: {
                                    if (_param.equals("SMETER")) {
                                        if (mostCurrent.mainModule.replyBuffer.length() == 2) {
                                            break complete;
                                        }
                                    }
                                    if (sm._isft8x7_like(_ba) && _param.length() == 8 && _param.endsWith("METER")) {
                                        if (mostCurrent.mainModule.replyBuffer.length() == 4) {
                                            break complete;
                                        }
                                        if (mostCurrent.mainModule.replyBuffer.length() == 2) {
                                            break complete;
                                        }
                                    }
                                    if (_t.toUpperCase().startsWith("<RE")) {
                                        if (mostCurrent.mainModule.replyBuffer.length() == 4) {
                                            break complete;
                                        }
                                    }
                                    if (!_param.equals("PTT")) {
                                        continue;
                                    }
                                    if (mostCurrent.mainModule.replyBuffer.length() != 2) {
                                        continue;
                                    }
                                }
                                state = 46;
                                continue;
                            case 30:
                                state = 59;
                                mostCurrent.mainModule.replyBuffer = "";
                                state = 63;
                                continue;
                            case 32:
                                state = 33;
                                // FREQ and MODE replies are both decoded with the FREQ pattern.
                                _pav = sm.decodeParameters(_ba, "FREQ", mostCurrent.mainModule.replyBuffer);
                                continue;
                            case 33:
                                state = 44;
                                if (_pav.length > 0) {
                                    state = 35;
                                }
                                continue;
                            case 35:
                                state = 36;
                                continue;
                            case 36:
                                state = 43;
                                _pavFreq = _pav;
                                _pavFreqIndex = 0;
                                _pavFreqLen = _pavFreq.length;
                                state = 305;
                                continue;
                            case 38:
                                state = 39;
                                // A "*" in a decoded name is removed before the label and value
                                // lookups.
                                _s = _pv.Name.replace("*", "");
                                continue;
                            case 39:
                                // "1S#&c!" is a default no stored value equals, so unknown parameters always update
                                state = 42;
                                // Empty values are ignored. PTT and names ending in METER always
                                // update the label, even when unchanged. Other names update only
                                // when the value differs from currentValues.
                                if (!_pv.Value.equals("")) {
                                    if (!_s.equals("PTT")) {
                                        if (mostCurrent.mainModule.currentValues.GetDefault(_s, "1S#&c!")
                                                .equals(_pv.Value) && !_s.endsWith("METER")) {
                                            continue;
                                        }
                                    }
                                    state = 41;
                                }
                                continue;
                            case 41:
                                state = 42;
                                sm._setlabel(_ba, _s, _pv.Value);
                                continue;
                            case 42:
                                state = 306;
                                continue;
                            case 43:
                                state = 44;
                                continue;
                            case 44:
                                state = 59;
                                mostCurrent.mainModule.replyBuffer = "";
                                state = 63;
                                continue;
                            case 46:
                                state = 47;
                                _pav = sm.decodeParameters(_ba, _param, mostCurrent.mainModule.replyBuffer);
                                continue;
                            case 47:
                                state = 58;
                                if (_pav.length > 0) {
                                    state = 49;
                                }
                                continue;
                            case 49:
                                state = 50;
                                continue;
                            case 50:
                                state = 57;
                                _pavParam = _pav;
                                _pavParamIndex = 0;
                                _pavParamLen = _pavParam.length;
                                state = 307;
                                continue;
                            case 52:
                                state = 53;
                                _s = _pv.Name.replace("*", "");
                                continue;
                            case 53:
                                state = 56;
                                // Same rule as in the FREQ branch, except that TXPWR names also
                                // always update.
                                if (!_pv.Value.equals("")) {
                                    if (!_s.equals("PTT")) {
                                        if (mostCurrent.mainModule.currentValues.GetDefault(_s, "1S#&c!")
                                                .equals(_pv.Value) && !_pv.Name.startsWith("TXPWR")
                                                && !_pv.Name.endsWith("METER")) {
                                            continue;
                                        }
                                    }
                                    state = 55;
                                }
                                continue;
                            case 55:
                                state = 56;
                                sm._setlabel(_ba, _s, _pv.Value);
                                continue;
                            case 56:
                                state = 308;
                                continue;
                            case 57:
                                state = 58;
                                continue;
                            case 58:
                                state = 59;
                                mostCurrent.mainModule.replyBuffer = "";
                                state = 63;
                                continue;
                            case 59:
                                state = 62;
                                continue;
                            case 61:
                                state = 62;
                                state = 63;
                                continue;
                            case 62:
                                state = 22;
                                continue;
                            case 63:
                                state = 182;
                                continue;
                            case 65:
                                state = 66;
                                _t = BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault("SET_" + _param, ""));
                                continue;
                            case 66:
                                state = 71;
                                if (_t.startsWith("$")) {
                                    state = 68;
                                }
                                continue;
                            case 68:
                                state = 71;
                                _t = BA.ObjectToString(mostCurrent.mainModule.settings.GetDefault(_t, ""));
                                continue;
                            case 71:
                                state = 72;
                                continue;
                            case 72:
                                // "<WE" commands write to a radio address: read the current value, patch the bits, write it back
                                state = 181;
                                if (_t.toUpperCase().startsWith("<WE")) {
                                    state = 74;
                                    continue;
                                }
                                state = 149;
                                continue;
                            case 74:
                                state = 75;
                                // The address is the text between "<WE" and the first ";", so
                                // "<WE0055;..." gives "0055".
                                _addr = _t.substring(3, _t.indexOf(";")).toUpperCase();
                                continue;
                            case 75:
                                state = 80;
                                if (_addr.startsWith("FF")) {
                                    state = 77;
                                }
                                continue;
                            case 77:
                                state = 80;
                                // Addresses starting with "FF" pass through getFrequencyCode
                                // before the length and range checks.
                                _addr = sm.getFrequencyCode(_ba, _addr);
                                continue;
                            case 80:
                                state = 81;
                                continue;
                            case 81:
                                state = 102;
                                if (_addr.length() == 4) {
                                    state = 83;
                                }
                                continue;
                            case 83:
                                state = 84;
                                continue;
                            case 84:
                                state = 101;
                                // An address whose hex value is below 85 on the first model pair,
                                // or below 104 on the second, is cleared so no write happens;
                                // other models keep the address.
                                if (sm._isft817_like(_ba)) {
                                    state = 86;
                                    continue;
                                }
                                if (!sm.getRadioModel(_ba).equals("FT857")
                                        && !sm.getRadioModel(_ba).equals("FT897")) {
                                    continue;
                                }
                                state = 94;
                                continue;
                            case 86:
                                state = 87;
                                continue;
                            case 87:
                                state = 92;
                                if (Bit.ParseInt(_addr, 16) < 85) {
                                    state = 89;
                                }
                                continue;
                            case 89:
                                state = 92;
                                _addr = "";
                                continue;
                            case 92:
                                state = 101;
                                continue;
                            case 94:
                                state = 95;
                                continue;
                            case 95:
                                state = 100;
                                if (Bit.ParseInt(_addr, 16) < 104) {
                                    state = 97;
                                }
                                continue;
                            case 97:
                                state = 100;
                                _addr = "";
                                continue;
                            case 100:
                                state = 101;
                                continue;
                            case 101:
                                state = 102;
                                continue;
                            case 102:
                                state = 147;
                                // The read-modify-write runs when _isconfigempty is true and the
                                // address is four hex digits worth at least 85. When
                                // _isconfigempty is false, the loop only sleeps two seconds;
                                // otherwise the command is skipped.
                                if (sm._isconfigempty(_ba) && _addr.length() == 4 && sm.isHexString(_ba, _addr)
                                        && sm.hexWordToInt(_ba, _addr) >= 85) {
                                    state = 104;
                                    continue;
                                }
                                if (Common.Not(sm._isconfigempty(_ba))) {
                                    state = 146;
                                }
                                continue;
                            case 104:
                                state = 105;
                                // The current value is read first by sending the address followed
                                // by "0000BB", with polling paused and pollTimer started.
                                mostCurrent.mainModule.replyBuffer = "";
                                mostCurrent.mainModule.awaitingReply = false;
                                sm._setpollingpaused(_ba, true);
                                mostCurrent.mainModule.retryCount = 0;
                                mostCurrent.mainModule.pollTimer.setEnabled(true);
                                sm._sendhexcommand(_ba, _addr + "0000BB");
                                _itimeout = DateTime.getNow() + 100L;
                                continue;
                            case 105:
                                state = 144;
                                if (DateTime.getNow() < _itimeout) {
                                    state = 107;
                                }
                                continue;
                            case 107:
                                state = 108;
                                Common.Sleep(_ba, this, 2);
                                state = 309;
                                return;
                            case 108:
                                state = 143;
                                // A four-character reply is the value to patch, a longer one
                                // abandons the write, and a shorter one keeps waiting until the
                                // deadline.
                                if (mostCurrent.mainModule.replyBuffer.length() == 4) {
                                    state = 110;
                                    continue;
                                }
                                if (mostCurrent.mainModule.replyBuffer.length() > 4) {
                                    state = 142;
                                }
                                continue;
                            case 110:
                                state = 111;
                                continue;
                            case 111:
                                state = 140;
                                // Errors anywhere in states 113 to 137 go to state 139, which logs
                                // and skips the write.
                                catchState = 139;
                                state = 113;
                                continue;
                            case 113:
                                state = 114;
                                catchState = 139;
                                // The definition has the form "<WEaddr;mask;mask,values". The two
                                // mask parts are joined; their count of 1s is the field width and
                                // the position of the first 1 is its start.
                                // "<WE0055;00001110;00000000,..." gives width 3 and start 4. A
                                // missing part throws and ends at state 139.
                                _lst = new List();
                                _lst2 = new List();
                                _lst = sm.splitToList(_ba, _t, ",");
                                _lst2 = sm.splitToList(_ba, BA.ObjectToString(_lst.Get(0)), ";");
                                _bin = BA.ObjectToString(_lst2.Get(1)) + BA.ObjectToString(_lst2.Get(2));
                                _bits = sm.countOccurrences(_ba, _bin, "1");
                                _start = _bin.indexOf("1");
                                continue;
                            case 114:
                                state = 119;
                                // A mask with no set bits skips the write.
                                if (_bits != 0 && _start >= 0) {
                                    continue;
                                }
                                state = 116;
                                continue;
                            case 116:
                                state = 119;
                                state = 144;
                                continue;
                            case 119:
                                state = 120;
                                // The part after the first comma holds either a <LIN definition or
                                // a value table; if that part is empty, the write is skipped.
                                _s = BA.ObjectToString(_lst.Get(1));
                                continue;
                            case 120:
                                state = 125;
                                if (_s.equals("")) {
                                    state = 122;
                                }
                                continue;
                            case 122:
                                state = 125;
                                state = 144;
                                continue;
                            case 125:
                                state = 126;
                                continue;
                            case 126:
                                state = 137;
                                if (_s.contains("<LIN")) {
                                    state = 128;
                                    continue;
                                }
                                state = 130;
                                continue;
                            case 128:
                                state = 137;
                                // LIN: the display value is mapped back to the raw scale and
                                // written as _bits binary digits.
                                _t = sm.toBinaryString(_ba,
                                        (int) Double.parseDouble(sm.calibrateReading(_ba, _param, _val)), _bits);
                                continue;
                            case 130:
                                state = 131;
                                // Table: the entry for the value is taken up to ";". If it is not
                                // already _bits characters long, it is read as hex and converted,
                                // so "01" for a 3-bit field becomes "001".
                                _s = _s.substring(_s.indexOf(_val + "="));
                                _s = _s.substring(_s.indexOf("=") + 1);
                                _t = _s.substring(0, _s.indexOf(";"));
                                continue;
                            case 131:
                                state = 136;
                                if (_t.length() != _bits) {
                                    state = 133;
                                }
                                continue;
                            case 133:
                                state = 136;
                                _t = sm.hexToBinary(_ba, _t, _bits);
                                continue;
                            case 136:
                                state = 137;
                                continue;
                            case 137:
                                // replace the masked bits of the current value with the new ones
                                state = 140;
                                _hex = sm.hexToBinary(_ba, mostCurrent.mainModule.replyBuffer, 16);
                                // Example: replyBuffer "00FF" gives _hex "0000000011111111". With
                                // _start 4, _bits 3 and _t "101", characters 4 to 6 are replaced,
                                // giving "0000101011111111", which binaryToHex turns back into
                                // the value to write. _t must be exactly _bits long, or the result
                                // is no longer 16 characters.
                                _t = _hex.substring(0, _start) + _t + _hex.substring(_start + _bits);
                                _hex = sm.binaryToHex(_ba, _t);
                                continue;
                            case 139:
                                // Catch target for the patch steps: logs the error and the current
                                // text, then skips the write.
                                state = 144;
                                catchState = 0;
                                sm.logDebug(_ba, "catloop: " + Common.LastException(_ba).getMessage());
                                sm.logDebug(_ba, "catloop err: " + _s);
                                continue;
                            case 140:
                                state = 143;
                                catchState = 0;
                                // Writes the address, the patched value and "BC", with polling
                                // paused and pollTimer started.
                                mostCurrent.mainModule.replyBuffer = "";
                                sm._setpollingpaused(_ba, true);
                                mostCurrent.mainModule.retryCount = 0;
                                mostCurrent.mainModule.pollTimer.setEnabled(true);
                                sm._sendhexcommand(_ba, _addr + _hex + "BC");
                                state = 144;
                                continue;
                            case 142:
                                state = 143;
                                state = 144;
                                continue;
                            case 143:
                                state = 105;
                                continue;
                            case 144:
                                state = 147;
                                continue;
                            case 146:
                                state = 147;
                                Common.Sleep(_ba, this, 2000);
                                state = 310;
                                return;
                            case 147:
                                state = 181;
                                mostCurrent.mainModule.replyBuffer = "";
                                continue;
                            case 149:
                                state = 150;
                                // Any other set is built by _buildcommand from the SET_
                                // definition.
                                _s = sm._buildcommand(_ba, _param, _val);
                                continue;
                            case 150:
                                state = 153;
                                if (mostCurrent.mainModule.debugLog) {
                                    state = 152;
                                }
                                continue;
                            case 152:
                                state = 153;
                                sm.logDebug(_ba, _param + "=" + _val + ": " + _s);
                                Common.CallSubNew2(_ba.processBA == null ? _ba : _ba.processBA,
                                        mostCurrent.mainModule.getObject(), "Set_RDS",
                                        _param + "=" + _val + ": " + _s);
                                sm.logDebug(_ba, _param + "=" + _val + ": " + _s);
                                continue;
                            case 153:
                                state = 177;
                                // A failed build is only logged, text with pause markers goes
                                // through the split-send loop, and anything else is sent whole at
                                // state 179.
                                if (_s.endsWith("err")) {
                                    state = 155;
                                    continue;
                                }
                                if (_s.contains("<P")) {
                                    state = 157;
                                }
                                continue;
                            case 155:
                                state = 177;
                                sm.logDebug(_ba, "SET Cmd Error: " + _s);
                                continue;
                            case 157:
                                state = 158;
                                continue;
                            case 158:
                                state = 161;
                                if (mostCurrent.mainModule.debugLog) {
                                    state = 160;
                                }
                                continue;
                            case 160:
                                state = 161;
                                Common.CallSubNew2(_ba.processBA == null ? _ba : _ba.processBA,
                                        mostCurrent.mainModule.getObject(), "Set_RDS",
                                        _param + "=" + _val + ": " + _s);
                                sm.logDebug(_ba, _param + "=" + _val + ": " + _s);
                                continue;
                            case 161:
                                // "<Pn>" markers split the command into parts sent with an n ms pause between them
                                state = 176;
                                if (_s.indexOf("<P") > -1) {
                                    state = 163;
                                }
                                continue;
                            case 163:
                                state = 164;
                                // Sends the part before the marker, then reads the pause length
                                // between "<P" and the first ">". "0A0B<P50>0C0D" sends "0A0B",
                                // sleeps 50 ms and keeps "0C0D", which is sent at state 179
                                // because no marker follows. A non-numeric length skips the sleep.
                                _t = _s.substring(0, _s.indexOf("<P"));
                                sm._setpollingpaused(_ba, true);
                                mostCurrent.mainModule.retryCount = 0;
                                mostCurrent.mainModule.pollTimer.setEnabled(true);
                                sm._sendhexcommand(_ba, _t);
                                _t = _s.substring(_s.indexOf("<P") + 2, _s.indexOf(">"));
                                continue;
                            case 164:
                                state = 169;
                                if (Common.IsNumber(_t)) {
                                    state = 166;
                                }
                                continue;
                            case 166:
                                state = 169;
                                Common.Sleep(_ba, this, (int) Double.parseDouble(_t));
                                state = 311;
                                return;
                            case 169:
                                state = 170;
                                continue;
                            case 170:
                                state = 175;
                                catchState = 174;
                                state = 172;
                                continue;
                            case 172:
                                state = 175;
                                catchState = 174;
                                _s = _s.substring(_s.indexOf(">") + 1);
                                continue;
                            case 174:
                                state = 175;
                                catchState = 0;
                                // If cutting past the marker fails, the rest is dropped; the ""
                                // then sent is ignored by _sendhexcommand.
                                _s = "";
                                continue;
                            case 175:
                                state = 161;
                                catchState = 0;
                                continue;
                            case 176:
                                state = 177;
                                continue;
                            case 177:
                                state = 180;
                                if (Common.Not(_s.endsWith("err"))) {
                                    state = 179;
                                }
                                continue;
                            case 179:
                                state = 180;
                                // Before each send, polling is paused, retryCount is zeroed and
                                // pollTimer is enabled.
                                sm._setpollingpaused(_ba, true);
                                mostCurrent.mainModule.retryCount = 0;
                                mostCurrent.mainModule.pollTimer.setEnabled(true);
                                sm._sendhexcommand(_ba, _s);
                                continue;
                            case 180:
                                state = 181;
                                continue;
                            case 181:
                                state = 182;
                                continue;
                            case 182:
                                state = 296;
                                // After each handled command the loop waits loopDelay before
                                // checking the queue again.
                                Common.Sleep(_ba, this, mostCurrent.mainModule.loopDelay);
                                state = 312;
                                return;
                            case 184:
                                // polling: queue the reads for the meters, frequency and other parameters
                                state = 185;
                                continue;
                            case 185:
                                state = 295;
                                if (Common.Not(mostCurrent.mainModule.skipMeters)) {
                                    state = 187;
                                    continue;
                                }
                                state = 288;
                                continue;
                            case 187:
                                state = 188;
                                _meter = sm.getMeterName(_ba);
                                continue;
                            case 188:
                                state = 286;
                                // Branch order: isReady cycles through readableParams; txMode
                                // reads the meter and PTT; AUTOINFO ON queues PTT and meter reads
                                // for one brand only; SCOPDATA ON with that brand queues nothing.
                                // Otherwise the normal cycle through readings runs.
                                if (sm.isReady) {
                                    state = 190;
                                    continue;
                                }
                                if (mostCurrent.mainModule.txMode) {
                                    state = 204;
                                    continue;
                                }
                                if (mostCurrent.mainModule.currentValues.GetDefault("AUTOINFO", "").equals("ON")) {
                                    state = 229;
                                    continue;
                                }
                                if (mostCurrent.mainModule.currentValues.GetDefault("SCOPDATA", "").equals("ON")
                                        && _brd.equals("icom")) {
                                    state = 241;
                                    continue;
                                }
                                state = 243;
                                continue;
                            case 190:
                                state = 191;
                                continue;
                            case 191:
                                state = 196;
                                if (_idxparameter > mostCurrent.mainModule.readableParams.getSize() - 1) {
                                    state = 193;
                                }
                                continue;
                            case 193:
                                state = 196;
                                _idxparameter = 0;
                                continue;
                            case 196:
                                state = 197;
                                // Only parameters with a READ_ entry are queued; the index
                                // advances at state 286 either way.
                                _p = BA.ObjectToString(mostCurrent.mainModule.readableParams.Get(_idxparameter));
                                continue;
                            case 197:
                                state = 202;
                                if (!mostCurrent.mainModule.settings.GetDefault("READ_" + _p, "").equals("")) {
                                    state = 199;
                                }
                                continue;
                            case 199:
                                state = 202;
                                mostCurrent.mainModule.commandQueue.Add(_p + "=READ");
                                continue;
                            case 202:
                                state = 286;
                                continue;
                            case 204:
                                state = 205;
                                continue;
                            case 205:
                                state = 216;
                                // In SWR mode the meter read is forced to SWRMETER and no PTT read
                                // is queued; otherwise PTT is read and the meter from getMeterName
                                // is kept.
                                if (mostCurrent.mainModule.swrMode) {
                                    state = 207;
                                    continue;
                                }
                                state = 209;
                                continue;
                            case 207:
                                state = 216;
                                _meter = "SWRMETER";
                                continue;
                            case 209:
                                state = 210;
                                continue;
                            case 210:
                                state = 215;
                                if (!mostCurrent.mainModule.settings.GetDefault("READ_PTT", "").equals("")) {
                                    state = 212;
                                }
                                continue;
                            case 212:
                                state = 215;
                                mostCurrent.mainModule.commandQueue.Add("PTT=READ");
                                continue;
                            case 215:
                                state = 216;
                                continue;
                            case 216:
                                state = 221;
                                if (!mostCurrent.mainModule.settings.GetDefault("READ_" + _meter, "").equals("")) {
                                    state = 218;
                                }
                                continue;
                            case 218:
                                state = 221;
                                mostCurrent.mainModule.commandQueue.Add(_meter + "=READ");
                                continue;
                            case 221:
                                state = 222;
                                continue;
                            case 222:
                                state = 227;
                                // With split on, the frequency is read as well.
                                if (mostCurrent.mainModule.currentValues.GetDefault("SPLIT", "").equals("ON")) {
                                    state = 224;
                                }
                                continue;
                            case 224:
                                state = 227;
                                mostCurrent.mainModule.commandQueue.Add("FREQ=READ");
                                continue;
                            case 227:
                                state = 286;
                                continue;
                            case 229:
                                state = 230;
                                continue;
                            case 230:
                                state = 239;
                                if (_brd.equals("icom")) {
                                    state = 232;
                                }
                                continue;
                            case 232:
                                state = 233;
                                continue;
                            case 233:
                                state = 238;
                                if (!mostCurrent.mainModule.settings.GetDefault("READ_PTT", "").equals("")) {
                                    state = 235;
                                }
                                continue;
                            case 235:
                                state = 238;
                                mostCurrent.mainModule.commandQueue.Add("PTT=READ");
                                continue;
                            case 238:
                                state = 239;
                                mostCurrent.mainModule.commandQueue.Add(_meter + "=READ");
                                continue;
                            case 239:
                                state = 286;
                                continue;
                            case 241:
                                state = 286;
                                continue;
                            case 243:
                                state = 244;
                                continue;
                            case 244:
                                state = 249;
                                // Uses the same shared index as the readableParams branch, reset
                                // when it passes the end of readings.
                                if (_idxparameter > mostCurrent.mainModule.readings.getSize() - 1) {
                                    state = 246;
                                }
                                continue;
                            case 246:
                                state = 249;
                                _idxparameter = 0;
                                continue;
                            case 249:
                                state = 250;
                                _p = "";
                                _p = BA.ObjectToString(mostCurrent.mainModule.readings.Get(_idxparameter));
                                continue;
                            case 250:
                                state = 255;
                                // MODE is not polled for the models matched by _isft8x7_like.
                                if (sm._isft8x7_like(_ba) && _p.equals("MODE")) {
                                    state = 252;
                                }
                                continue;
                            case 252:
                                state = 255;
                                _p = "";
                                continue;
                            case 255:
                                state = 256;
                                continue;
                            case 256:
                                state = 261;
                                if (_p.equals("TXPWR")) {
                                    state = 258;
                                }
                                continue;
                            case 258:
                                state = 261;
                                // TXPWR is read through a key chosen by getTxPowerKey.
                                _p = sm.getTxPowerKey(_ba);
                                continue;
                            case 261:
                                state = 262;
                                continue;
                            case 262:
                                state = 267;
                                // Each normal pass queues up to four reads: one entry from
                                // readings, the meter, FREQ and PTT, each only when its READ_
                                // entry exists.
                                if (!_p.equals("")) {
                                    if (!mostCurrent.mainModule.settings.GetDefault("READ_" + _p, "").equals("")) {
                                        state = 264;
                                    }
                                }
                                continue;
                            case 264:
                                state = 267;
                                mostCurrent.mainModule.commandQueue.Add(_p + "=READ");
                                continue;
                            case 267:
                                state = 268;
                                continue;
                            case 268:
                                state = 273;
                                if (!mostCurrent.mainModule.settings.GetDefault("READ_" + _meter, "").equals("")) {
                                    state = 270;
                                }
                                continue;
                            case 270:
                                state = 273;
                                mostCurrent.mainModule.commandQueue.Add(_meter + "=READ");
                                continue;
                            case 273:
                                state = 274;
                                continue;
                            case 274:
                                state = 279;
                                if (!mostCurrent.mainModule.settings.GetDefault("READ_FREQ", "").equals("")) {
                                    state = 276;
                                }
                                continue;
                            case 276:
                                state = 279;
                                mostCurrent.mainModule.commandQueue.Add("FREQ=READ");
                                continue;
                            case 279:
                                state = 280;
                                continue;
                            case 280:
                                state = 285;
                                if (!mostCurrent.mainModule.settings.GetDefault("READ_PTT", "").equals("")) {
                                    state = 282;
                                }
                                continue;
                            case 282:
                                state = 285;
                                mostCurrent.mainModule.commandQueue.Add("PTT=READ");
                                continue;
                            case 285:
                                state = 286;
                                continue;
                            case 286:
                                state = 295;
                                // Moves to the next parameter for the next pass and yields.
                                _idxparameter++;
                                Common.Sleep(_ba, this, 0);
                                state = 313;
                                return;
                            case 288:
                                state = 289;
                                continue;
                            case 289:
                                state = 294;
                                // With skipMeters set, only the meter named in _meter is queued.
                                if (!mostCurrent.mainModule.settings.GetDefault("READ_" + _meter, "").equals("")) {
                                    state = 291;
                                }
                                continue;
                            case 291:
                                state = 294;
                                mostCurrent.mainModule.commandQueue.Add(_meter + "=READ");
                                continue;
                            case 294:
                                state = 295;
                                Common.Sleep(_ba, this, 0);
                                state = 314;
                                return;
                            case 295:
                                state = 296;
                                continue;
                            case 296:
                                state = 301;
                                // Once catLoopRunning has been cleared, the stop is logged, the
                                // pass sleeps once more, and state 1 then ends the loop.
                                if (!mostCurrent.mainModule.catLoopRunning) {
                                    state = 298;
                                }
                                continue;
                            case 298:
                                state = 301;
                                sm.logDebug(_ba, "CAT Loop stopped");
                                continue;
                            case 301:
                                state = 1;
                                Common.Sleep(_ba, this, mostCurrent.mainModule.loopDelay);
                                state = 315;
                                return;
                            case 302:
                                state = -1;
                                return;
                            case 303:
                                state = 1;
                                _cmd = "";
                                _hex = "";
                                _s = "";
                                _t = "";
                                _param = "";
                                _meter = "";
                                _val = "";
                                _addr = "";
                                _bin = "";
                                _start = 0;
                                _bits = 0;
                                _itimeout = 0L;
                                _brd = "";
                                // The brand is lowercased once here for the comparisons in the
                                // polling branches.
                                _brd = sm._getradiobrand(_ba).toLowerCase();
                                _idxparameter = 0;
                                _s = "";
                                continue;
                            case 304:
                                state = 25;
                                continue;
                            case 305:
                                state = 43;
                                // Steps through the decoded FREQ entries one at a time: states 38
                                // to 42 handle each entry, and state 306 advances the index.
                                if (_pavFreqIndex < _pavFreqLen) {
                                    state = 38;
                                    _pv = _pavFreq[_pavFreqIndex];
                                }
                                continue;
                            case 306:
                                state = 305;
                                _pavFreqIndex++;
                                continue;
                            case 307:
                                state = 57;
                                if (_pavParamIndex < _pavParamLen) {
                                    state = 52;
                                    _pv = _pavParam[_pavParamIndex];
                                }
                                continue;
                            case 308:
                                state = 307;
                                _pavParamIndex++;
                                continue;
                            case 309:
                                state = 108;
                                continue;
                            case 310:
                                state = 147;
                                continue;
                            case 311:
                                state = 169;
                                continue;
                            case 312:
                                state = 296;
                                continue;
                            case 313:
                                state = 295;
                                continue;
                            case 314:
                                state = 295;
                                continue;
                            case 315:
                                state = 1;
                                continue;
                            default:
                                continue;
                        }
                    }
                } catch (Exception e) {
                    // Without a catch target the exception leaves resume and the loop stops. With
                    // one, the exception is recorded and execution continues at that state.
                    if (catchState == 0) {
                        throw e;
                    }
                    state = catchState;
                    (_ba.processBA == null ? _ba : _ba.processBA).setLastException(e);
                }
            }
        }
    }
}
