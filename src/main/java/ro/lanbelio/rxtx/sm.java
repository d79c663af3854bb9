package ro.lanbelio.rxtx;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;

import b4a.example.dateutils;

/**
 * Static helpers that build radio command strings from the READ_/SET_ definitions in main.settings
 * and convert between hex, binary and numbers.
 */
public class sm {

	private static sm mostCurrent = new sm();
	

	public static byte[] lastPacket = null;
	public static byte[] packetBuffer = null;
	public static boolean isReady = false;
	public static String _pkt_cat = "";
	
	public static ByteConverter byteConverter = null;
	public static StringUtils stringUtils = null;
	
	public Common common = null;
	public dateutils dateUtils = null;
	public main mainModule = null;
	public catsrv catServer = null;
	public ps psModule = null;
	public starter starterModule = null;
	public preceiver receiver = null;
	public b4xcollections collectionsHelper = null;
	public httputils2service httpUtilsService = null;
	public xuiviewsutils viewsUtils = null;
	
	/**
	 * Prepends hex text b to the bytes, e.g. a = {0x01}, b = "FE" gives {0xFE, 0x01}; b needs an
	 * even number of hex digits to stay byte-aligned.
	 */
	public static byte[] prefixHexBytes(final BA ainstance, final byte[] a, final String b) throws Exception {
		return byteConverter.HexToBytes(b + byteConverter.HexFromBytes(a));
	}
	
	
	public static Object getObject() {
		throw new RuntimeException("Code module does not support this method.");
	} 
	
	/**
	 * Both strings are parsed as base 16 and summed, e.g. "0A" and "05" give 15 as hex text.
	 */
	public static String addHexStrings(final BA ainstance, final String a, final String b) throws Exception {
		return Common.Bit.ToHexString(Common.Bit.ParseInt(a, 16) + Common.Bit.ParseInt(b, 16));
	}
	
	public static boolean listsEqual(final BA ainstance,final List l1, final List l2) throws Exception {
		 if (l1.getSize() != l2.getSize()) {
			 return false;
		 }
		 
		 // Elements are compared with equals at the same index, so order matters.
		 for(int i=0,n=l1.getSize()-1;i <= n;i++) {
			 if(!(l1.Get(i).equals(l2.Get(i)))) return false;
		 } 	
		 return true;
	}
	
	public static String binaryToHex(final BA ainstance, final String s) throws Exception {
		 String r = "";
		 
		 // Length must be a multiple of 4, otherwise "" is returned; "10100001" gives "A1".
		 if(!(s.length() / 4d == Common.Round(s.length() / 4d))) return "";
		 
		 for(int i=0,n=(int)(s.length() / 4d - 1);i <= n;i++) {
		 // A group that is not four 0/1 characters matches no case and adds nothing, so the result
		 // gets shorter instead of failing.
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
	
	public static int binaryToInt(final BA ainstance,final String s) throws Exception {
		 int r = 0;
		 
		 for(int i=0,n=s.length() - 1;i <= n;i++) {
		 // Each character is weighted by 2 to its distance from the right, so "101" gives 4 + 0 +
		 // 1 = 5; a non-numeric character throws.
		 r = (int)(r + Double.parseDouble(s.substring(i,i + 1)) * Common.Power(2,s.length() - i - 1));
		}
		return r;
	}
	
	public static String buildCommand(final BA ainstance,final String param, final String value) throws Exception {
		 String binaryValue = "";
		 final String response = param + ": err";
		 String radioBrand = BA.ObjectToString(main.settings.GetDefault("BRAND",""));
		 
		 if (Common.Not(main.settings.IsInitialized())) {
			 return "";
		 }
			 
		 String definition;
		 // The value "READ" selects the READ_ definition; any other value selects SET_.
		 if (value.equals("READ")) {
			 definition = BA.ObjectToString(main.settings.GetDefault("READ_"+param,""));
		 } else {
			 definition = BA.ObjectToString(main.settings.GetDefault("SET_"+param,""));
		 }
		 // a definition starting with "$" refers to another settings key
		 if (definition.startsWith("$")) {
			 // Only one level of "$" indirection is followed.
			 definition = BA.ObjectToString(main.settings.GetDefault(definition,""));
		 }
		 if (definition.equals("")) {
			 return "";
		 }
		 	
		 List commands = splitToList(ainstance, definition, ",");
		 if(commands.getSize() == 0) {
			return "";
		 }
		 
		 String vl = value.trim();
		 String signLimit = "";
		 // A numeric value is calibrated, its sign is moved to signLimit, and it is left-padded to
		 // 16 characters so digit positions 0..15 from the right always exist, e.g. "-12" gives
		 // "-" and 14 zeros then "12". Non-numeric values stay unpadded.
		 if (vl != null && vl.length() > 0 && Common.IsNumber(vl)) {
			 if (isLinearCalibrated(ainstance, param)) vl = calibrateReading(ainstance, param, vl);
			 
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
		 String lastToken = "";
		 
		 for(int i=0, n=commands.getSize()-1; i<=n;i++) {
		   String cmd = BA.ObjectToString(commands.Get(i));
		   cmd = cmd.trim();
		   if (cmd.startsWith("<LIN|") || cmd.startsWith("<L")) // <LIN|
		   {
			   lastToken = "";
			   binaryValue = binaryValue + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<D"))
		   {
			   String x = cmd.replace("<D","").replace(">","");
			   if (x.length() != 2 || Common.Not(Common.IsNumber(x))) return response;
			   // <Dxy> copies the raw characters at positions x then y, counted from the right
			   // with 0 as the last, e.g. <D10> on "...0123" gives "23".
			   int position = Common.Asc(x.charAt(0)) - 48;
			   if (position < 0 || position > 9) return response;
			   final String a = BA.ObjectToString(vl.charAt((int)(vl.length() - 1 - position)));
			   position = Common.Asc(x.charAt(1)) - 48;
			   if (position < 0 || position > 9) return response;
			   lastToken = a + BA.ObjectToString(vl.charAt((int)(vl.length() - 1 - position)));
			   binaryValue = binaryValue + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<C"))
		   {
			   String x = cmd.replace("<C","").replace(">","");
			   if (x.length() != 1 || Common.Not(Common.IsNumber(x))) return response;
			   lastToken = toHexWithSeparator(ainstance,BA.ObjectToString(vl.charAt((int)(vl.length() - 1 - Double.parseDouble(x)))),"");
			   binaryValue = binaryValue + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<S"))
		   {
			   // "@" stands for a comma, because commas separate the tokens of the definition.
			   String x = cmd.replace("<S","").replace(">","").replace("@",",");
			   if (x.trim().equals("")) {lastToken = ""; // an empty <S> adds nothing
				   binaryValue=binaryValue+lastToken;
			   continue; }
			   lastToken = toHexWithSeparator(ainstance,x,"");
			   binaryValue = binaryValue + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<P"))
		   {
			   lastToken = cmd;
			   binaryValue = binaryValue + lastToken;
			   continue;
		   }
		   else if (cmd.startsWith("<A>")) // <A> - radio address
		   {
			   // Brand match is case-insensitive; otherwise the message itself becomes the result.
			   if (radioBrand.toLowerCase().contains("icom") || radioBrand.toLowerCase().contains("xiegu"))  {
				   lastToken = getRadioAddress(ainstance);
				   binaryValue = binaryValue + lastToken;
				   continue;
			   }
			   else
			   return "<A> parameter can be used only with iCOM radios"; 
		   }
		   else if (cmd.startsWith("<WE"))
		   {
			   String x = cmd.replace("<WE","").replace(">","");
			   // Returns at once, dropping the tokens built so far; fewer than 4 characters throw
			   // and end in the error response.
			   String check = x.substring(0,4);
			   return check + "XXXXBC"; // only the first 4 characters are kept
		   }
		   else if (cmd.startsWith("<RE")) //reply echo (4 characters)
		   {
			   String x = cmd.replace("<RE","").replace(">","");
			   // Like <WE>, this returns at once and ignores earlier tokens.
			   if (x.length() == 4 && isHexString(ainstance, x)) {
				   String a = x;
				   if (a.startsWith("FF")) a = getFrequencyCode(ainstance, a);
				   return a + "0000BB";
				   
			   }
			   else return response;   
		   }
		   else if (cmd.startsWith("[")) //returned as is
		   {
			   return cmd;
		   }
		   else if (cmd.startsWith("{")) //value table, eg. {8214=1;...
		   {
			   cmd = cmd.replace("{","").replace("}","");
			   String register;
			   if (cmd.contains("(") || cmd.contains(")")) {
				   // The table is searched from the first occurrence of the value; if the value is
				   // absent, substring throws and the error response is returned.
				   String x = cmd.substring(cmd.indexOf(vl));
				   if(x.indexOf(";") < x.indexOf("(")) {
					   String rez = x.substring(0, x.indexOf(";"));
					   lastToken = rez.substring(rez.indexOf("=")+1);
				   }
				   else {
					  register = x.substring(x.indexOf("(") + 1,x.indexOf(")"));
					  // The listed register's current value (default "none") selects the entry
					  // that follows ":".
					  if (register.contains(":") && register.indexOf(":") < register.indexOf("=")) { //value depends on another register
						 lastToken = BA.ObjectToString(main.registers.GetDefault(register.substring(0, register.indexOf(":")), "none"));
						 register = register.substring(register.indexOf(":")+1);
						 lastToken = register.substring(register.indexOf(lastToken));
						 lastToken = lastToken.substring(0, lastToken.indexOf(";"));
						 lastToken = lastToken.substring(lastToken.indexOf("=")+1);
						 
					   }
					  // otherwise the previous token is repeated
				   }
				   binaryValue = binaryValue + lastToken;
				   continue;
			   }
			   
			   String _register;
			   // A "register:" prefix picks which value looks up the table: the incoming value for
			   // this param, otherwise the stored register, falling back to its linear
			   // calibration.
			   if (cmd.contains(":") && (cmd.indexOf("=") > 0 && cmd.indexOf(":") < cmd.indexOf("=") || cmd.contains("<"))) { // "register:" prefix
				   _register = cmd.substring(0, cmd.indexOf(":"));
				   if (_register.equals(param)) {
					 _register = vl;
				   }
				   else {
					 _register = BA.ObjectToString(main.registers.GetDefault(_register, getLinearCalibration(ainstance,_register)));
				   }
				   cmd = cmd.substring(cmd.indexOf(":") + 1);
			   }
			   else {
				   _register = vl;
			   }
			   
			   
			   			   
			   if (cmd.contains("<C")) 
			   {
				   // digits of the value picked by the listed positions
				   String xx;
				   xx = cmd.replace("<C","").replace(">","");
				   xx = xx.replace(";","");
				   String digits = "";
				   if (Common.Not(isHexString(ainstance, xx))) return response;
				 for(int i1=0,n1=xx.length() - 1;i1 <= n1;i1++) {
					// Listed positions are hex digits, so they cover positions 0..15 of the padded
					// value.
					int digit = hexByteToInt(ainstance, BA.ObjectToString(xx.charAt((int)(xx.length() - 1 - i1))));
					digits = BA.ObjectToString(vl.charAt((int)(vl.length() - 1 - digit))) + digits; 
				  }
				   
				  register = toHexWithSeparator(ainstance, digits, "");	
				  
				  lastToken = register;
				  binaryValue = binaryValue + lastToken;
				  continue;
			   }
			   
			   
			   if (cmd.indexOf(_register+"=") != -1 || cmd.indexOf("+=") != -1 || cmd.indexOf("-=") != -1) {
				 String x;
				 
				 
					 // "+=" and "-=" entries let one table branch on the sign; otherwise the
					 // "value=" entry is used.
					 if (signLimit.equals("+") && cmd.contains("+=")) x = cmd.substring(cmd.indexOf("+="));
					 else if (signLimit.equals("-") && cmd.contains("-=")) x = cmd.substring(cmd.indexOf("-="));
					 else
					 	x = cmd.substring(cmd.indexOf(_register+"="));
					 // <S> entries end at ">", all others at ";", so each plain entry needs a
					 // trailing ";".
					 if (x.contains("<S")) x = x.substring(0, x.indexOf(">"));
					 else
						x = x.substring(0, x.indexOf(";"));
					 x = x.substring(x.indexOf("=") + 1);
					 if (x.contains("<S")) x = toHexWithSeparator(ainstance, x.replace("<S","").replace(">",""), "");
					 
					 lastToken = x;
					 binaryValue = binaryValue + lastToken;
					 continue;
				 
			   }
			   logDebug(ainstance,"error for param:" + param + ", value:" + vl);
			   return response;
		   }
		   
		   else if (Common.Not(cmd.contains("<")) && Common.Not(cmd.contains("{"))) {
			   // "b" plus 8 binary digits becomes 2 hex digits, two hex characters pass as is, and
			   // "NxHH" repeats HH N times, e.g. "3x0A" gives "0A0A0A".
			   if (cmd.startsWith("b") && cmd.length() == 9 && isBinaryString(ainstance, cmd.substring(1))) {
				   lastToken = binaryToHex(ainstance, cmd.substring(1));
			   }
			   else if (cmd.length() == 2 && isHexString(ainstance, cmd)) {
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
			   binaryValue = binaryValue + lastToken;
			   continue;
		   }
		   else {
			   return response;
		   }
		 }	
		 
		 // A result of one character or less counts as a failure.
		 if (binaryValue.length() > 1) return binaryValue;
		 return response;
		 
		 } catch (Exception e) { (ainstance.processBA != null ? ainstance.processBA : ainstance).setLastException(e); }
		}//endif
		 // Reached after an exception, so any parse failure gives "<param>: err".
		 return response;
	}
	
	public static String interpolateSliderValue(final BA ainstance, final String tag, final String sliderval) throws Exception {
		String r = "";
		 String n;
		 
		 // Frequency values are not mapped.
		 if (tag.equals("FREQ") ) return sliderval;
		 
		 n = BA.ObjectToString(main.settings.GetDefault("SET_"+tag,""));
		 if (n.equals("")) return "";
		 try {
			 // Expects "in0;in1;out0;out1" between "|" and ">", e.g. "0;255;0;100" maps slider
			 // 127.5 to 50.
			 n = n.substring(n.indexOf("|")+1);//the interpolation values follow the "|"
			 n = n.substring(0,n.indexOf(">"));//keep data until ">"
			 n = n.substring(0,n.length()-1);//drop the last character
			 List values = new List();
			 values.Initialize();
			 while (countOccurrences(ainstance, n,";") > 0) {
				 values.Add(n.substring(0, n.indexOf(";")));
			 	 n = n.substring(n.indexOf(";") + 1);
			 }
			 values.Add(n);
			 
			 // linear mapping from [values(0), values(1)] to [values(2), values(3)]
			 r = BA.NumberToString(BA.ObjectToNumber(values.Get(2)) + (BA.ObjectToNumber(values.Get(3)) - BA.ObjectToNumber(values.Get(2))) * (Double.parseDouble(sliderval) - BA.ObjectToNumber(values.Get(0))) / (BA.ObjectToNumber(values.Get(1)) - BA.ObjectToNumber(values.Get(0))));
		 } catch (Exception e) {
			 (ainstance.processBA == null ? ainstance : ainstance.processBA).setLastException(e);
			 logDebug(ainstance, "Invalid slider value for parameter " + tag + ": " + sliderval);
		 }
		
		 // After a failure r is still "", so parseDouble throws here; TXPWR keeps one decimal,
		 // e.g. 12.34 gives 12.3.
		 if (tag.startsWith("TXPWR")) return BA.NumberToString(Common.Round(Double.parseDouble(r)*10)/10d); //one decimal
		 else
			return BA.NumberToString(Common.Round(Double.parseDouble(r)));
	}
	
}
