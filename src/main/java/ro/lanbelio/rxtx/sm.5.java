package ro.lanbelio.rxtx;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;

public class sm {
	private static sm mostCurrent = new sm();
	public static ByteConverter byteConverter = null;

	public static String collectReadCommands(BA ba) throws Exception {
		if (Common.Not(main.radioSettings.IsInitialized())) {
			return "";
		}
		
		main.settableParams.Initialize();
		main.readableParams.Initialize();
		
		// read commands already covered, so each one is queued only once
		List commandsList = new List();
		commandsList.Initialize();
		
		BA.IterableList keys = main.radioSettings.Keys();
		int size = keys.getSize();
		for (int i = 0; i < size; i++) {
			String commandName = BA.ObjectToString(keys.Get(i));
			// Power, PTT and frequency are never listed; the result is always "".
			if (commandName.startsWith("SET_")) {
				Object parameterValue = main.radioSettings.GetDefault(commandName, "");
				if (!parameterValue.equals("") && !commandName.equals("SET_POWER") && !commandName.equals("SET_PTT") && !commandName.equals("SET_FREQ")) {
					String valueGetName = commandName.replace("SET_", "");
					main.settableParams.Add(valueGetName);
					// Parameters sharing one READ_ command are marked readable only once, for the
					// first key found.
					if (commandsList.IndexOf(resolveSetting(ba, "READ_" + valueGetName)) == -1) {
						main.readableParams.Add(valueGetName);
						commandsList.Add(resolveSetting(ba, "READ_" + valueGetName));
					}
				}
			}
		}
		
		return "";
	}

	public static List getFieldNames(BA ba, String param) throws Exception {
		List fnames = new List();
		List vals = new List();
		
		fnames.Initialize();
		
		if (!Common.Not(main.radioSettings.IsInitialized())) {
			String replypattern = BA.ObjectToString(main.radioSettings.GetDefault("SET_" + param, ""));
			
			// Slider (LIN) and empty patterns have no named fields.
			if (replypattern.contains("<LIN|") || replypattern.trim().equals("")) {
				return fnames;
			}
			
			if (replypattern.contains("{" + param + ":")) {
				// Skips "{", the name and ":", so "{AGC:FAST=1;SLOW=2}" with param AGC leaves
				// "FAST=1;SLOW=2}".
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
				// Entries without '=' or with an empty name are skipped.
				if (nameValPair.contains("=") && nameValPair.indexOf("=") != 0) {
					String fieldName = nameValPair.substring(0, nameValPair.indexOf("="));
					fnames.Add(fieldName);
				}
			}
		}
		
		return fnames;
	}

	public static main._parameterandvalue[] parsePatternValues(BA ba, String parcode, String hexReply) throws Exception {
		List parametersList = new List();
		List patterndef = new List();
		
		parametersList.Initialize();
		String pattern = BA.ObjectToString(main.radioSettings.GetDefault("PAT_" + parcode, ""));
		
		// a pattern starting with '$' refers to another stored pattern
		if (pattern.startsWith("$")) {
			pattern = BA.ObjectToString(main.radioSettings.GetDefault(pattern, ""));
		}
		
		// Placeholder with empty name and value, returned on every failure path.
		main._parameterandvalue[] _parameters = new main._parameterandvalue[1];
		_parameters[0] = new main._parameterandvalue();
		_parameters[0].Name = "";
		_parameters[0].Value = "";
		
		// Only binary patterns starting with "<B;" (any case) are parsed.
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
			binstr = binstr.replace("<B;", "").replace(";>", "");
			
			List defs = splitToList(ba, binstr, ";");
			int numofdigits;
			numofdigits = 0;
			
			for (int i0 = 0; i0 < defs.getSize(); i0++) {
				// Entries without ':' are bit-layout digits.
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
			
			// Drops the first numofdigits entries, so the layout entries must come before all
			// "n:name" entries or named definitions get removed instead.
			for (int i2 = 0; i2 <= numofdigits - 1; i2++) {
				defs.RemoveAt(0);
			}
			
			int c = 0;
			for (int i3 = 0; i3 < defs.getSize(); i3++) {
				String defstring = BA.ObjectToString(defs.Get(i3));
				main._binparamdef def = new main._binparamdef();
				def.name = defstring.substring(defstring.indexOf(":") + 1);
				c++;
				// The nth definition owns digit n; its bits are assumed contiguous. Example:
				// layout "11122233" gives 1 start 0/3 bits, 2 start 3/3 bits, 3 start 6/2 bits.
				def.start = patterns.indexOf(BA.NumberToString(c));
				def.bits = countOccurrences(ba, patterns, BA.NumberToString(c));
				parametersList.Add(def);
			}
			
			patterndef.RemoveAt(0);
			// Length times 4 means no trimming or padding, so bit 0 is the top bit of the first
			// hex digit the layout indexes into.
			String binary = hexToBinary(ba, hexReply, hexReply.length() * 4).replace(" ", "");
			
			main._parameterandvalue[] values = new main._parameterandvalue[defs.getSize()];
			for (int i4 = 0; i4 < values.length; i4++) {
				values[i4] = new main._parameterandvalue();
			}
			
			int sc = 0;
			for (int i5 = 0; i5 < patterndef.getSize(); i5++) {
				String curpattern = BA.ObjectToString(patterndef.Get(i5));
				main._binparamdef definition = new main._binparamdef();
				curpattern = curpattern.replace("{", "").replace("}", "").replace("<", "").replace(">", "");
				// Entries after the first are matched to definitions by position; a name out of
				// order returns the placeholder.
				definition = (main._binparamdef) parametersList.Get(sc);
				
				String parName = curpattern.substring(0, curpattern.indexOf(":"));
				if (!definition.name.equals(parName)) {
					return _parameters;
				}
				
				curpattern = curpattern.substring(curpattern.indexOf(":") + 1);
				String fVal = binary.substring(definition.start, definition.start + definition.bits);
				String szValue = "?";
				
				if (curpattern.startsWith("LIN")) {
					szValue = BA.NumberToString(binaryToInt(ba, fVal));
					// A LIN field is shown as its raw integer unless a SET_ entry exists for
					// parcode, in which case it is mapped through the slider.
					Object tmpSlider = main.radioSettings.GetDefault("SET_" + parcode, "");
					if (!tmpSlider.equals("")) {
						szValue = interpolateSliderValue(ba, definition.name, szValue);
					}
				} else if (curpattern.indexOf(fVal + "=") >= 0) {
					curpattern = curpattern.substring(curpattern.indexOf(fVal + "="));
					// Each mapping must end with ';', including the last one before the closing
					// brace.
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

	public static float getTxPower(BA ba) throws Exception {
		List definitionFields;
		definitionFields = new List();
		
		float txPower = 0f;
		String value = BA.ObjectToString(main.radioSettings.GetDefault("SET_" + getTxPowerKey(ba), ""));
		if (value.trim().equals("")) {
			return txPower;
		}
		
		// For a slider the fourth ';' field after "<LIN" is the power value.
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
			// Requires '=' past index 1, so a one-character name such as "5=..." yields 0.
			if (value.indexOf("=") > 1) {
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

	public static main._parameterandvalue parseNameValue(BA ba, String nvpair) throws Exception {
		main._parameterandvalue item = new main._parameterandvalue();
		item.Initialize();
		
		// Name and value must both be non-empty; otherwise the item stays as Initialize left it.
		if (nvpair.contains("=") && nvpair.indexOf("=") > 0 && nvpair.indexOf("=") < (nvpair.length() - 1)) {
			item.Name = nvpair.substring(0, nvpair.indexOf("="));
			item.Value = nvpair.substring(nvpair.indexOf("=") + 1);
		}
		
		return item;
	}

	public static String getTxPowerKey(BA ba) throws Exception {
		// An explicit TXPWR setting wins over the band-specific keys.
		if (!main.radioSettings.GetDefault("SET_" + "TXPWR", "").equals("")) {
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

	public static List getUserDefinedParams(BA ba) throws Exception {
		if (hasCachedUserParams(ba)) {
			return main.userDefinedParams;
		}
		
		List aList = new List();
		// Without a cache, the list comes from the Get_UD_Params sub of main.
		return (List) AbsObjectWrapper.ConvertToWrapper(aList, (java.util.List) Common.CallSubNew(ba.processBA != null ? ba.processBA : ba, main.getObject(), "Get_UD_Params"));
	}

	public static int parseHexDigit(BA ba, String sDigit) throws Exception {
		if (Common.IsNumber(sDigit)) {
			// Any numeric string returns its integer part, and an unknown character returns 0.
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
				// Non-hex characters become "0000" instead of failing.
				ssegment = "0000";
			}
			smerge = smerge + ssegment;
		}
		
		int ii;
		if (bitlen != 999) {
			// Keeps the rightmost bitlen bits and left-pads with zeros, e.g. "1F" with bitlen 6
			// gives "011111".
			if (smerge.length() > bitlen) {
				ii = smerge.length() - bitlen;
				smerge = smerge.substring(ii);
			}
			while (smerge.length() < bitlen) {
				smerge = "0" + smerge;
			}
		} else {
			// Input is always a multiple of 4 bits, so this rounds up to whole bytes; 12 bits pads
			// to 16.
			ii = (int) (Common.Round((double) smerge.length() / 8) * 8);
			while (smerge.length() < ii) {
				smerge = "0" + smerge;
			}
			
			String regrouped = "";
			// "A1F" gives "00001010_00011111".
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

	public static byte hexToByte(BA ba, String shb) throws Exception {
		if (shb.length() > 2) {
			return 0;
		}
		// One digit is padded, so "F" reads as 0x0F; more than two returns 0.
		String _str = shb.length() == 1 ? ("0" + shb) : shb;
		return (byte) (byteConverter.HexToBytes(_str)[0]);
	}

	public static int hexByteToInt(BA ba, String sbyte) throws Exception {
		if (sbyte.length() > 2) {
			return 0;
		}
		String _str = sbyte.length() == 1 ? ("0" + sbyte) : sbyte;
		return _tounsigned(ba, hexToByte(ba, _str));
	}

	public static int hexWordToInt(BA ba, String sbyte) throws Exception {
		if (sbyte.length() > 4) {
			return 0;
		}
		
		int hibyte, lobyte;
		// "1A" becomes "001A", giving 0*256 + 26 = 26.
		while (sbyte.length() < 4) {
			sbyte = "0" + sbyte;
		}
		hibyte = hexByteToInt(ba, sbyte.substring(0, 2));
		lobyte = hexByteToInt(ba, sbyte.substring(2));
		return hibyte * 256 + lobyte;
	}

	public static String hexToString(BA ba, String hexstr) throws Exception {
		// Non-hex input gives "" rather than an exception; bytes are decoded as UTF-8.
		if (Common.Not(_ishexstring(ba, hexstr))) {
			return "";
		}
		return byteConverter.StringFromBytes(byteConverter.HexToBytes(hexstr), "UTF-8");
	}

	public static String getRadioAddress(BA ba) throws Exception {
		String maddress;
		
		// Only ICOM and XIEGU use an address; RADIOADDRESS overrides the model code.
		if (!getRadioBrand(ba).equals("ICOM") && !getRadioBrand(ba).equals("XIEGU")) {
			return "";
		}
		
		maddress = BA.ObjectToString(main.radioSettings.GetDefault("RADIOADDRESS", ""));
		if (maddress.equals("")) {
			maddress = getModelCode(ba, getRadioModel(ba));
		}
		return maddress;
	}

	public static String toBinaryString(BA ba, int num, int length) throws Exception {
		int paddingneeded;
		String sreply;
		sreply = Common.Bit.ToBinaryString(num);
		// Returns "" when num needs more than length bits; 5 with length 4 gives "0101".
		if (sreply.length() > length) {
			return "";
		}
		paddingneeded = length - sreply.length();
		for (int i0 = 0; i0 <= paddingneeded - 1; i0++) {
			sreply = "0" + sreply;
		}
		return sreply;
	}

	public static String intToHexWord(BA ba, int n) throws Exception {
		int[] a = new int[1];
		a[0] = n;
		byte[] b = byteConverter.IntsToBytes(a);
		String s = byteConverter.HexFromBytes(b);
		// Only the last four hex digits of the converted int are kept.
		s = s.substring(s.length() - 4);
		return s;
	}

	public static boolean _isft817_like(BA ba) throws Exception {
		return getRadioModel(ba).toUpperCase().equals("FT817") || getRadioModel(ba).toUpperCase().equals("FT818");
	}

	public static boolean _isft8x7_like(BA ba) throws Exception {
		return (getRadioModel(ba).toUpperCase().equals("FT817") || getRadioModel(ba).toUpperCase().equals("FT818") || getRadioModel(ba).toUpperCase().equals("FT857") || getRadioModel(ba).toUpperCase().equals("FT897") || getRadioModel(ba).toLowerCase().equals("ubitx"));
	}
}
