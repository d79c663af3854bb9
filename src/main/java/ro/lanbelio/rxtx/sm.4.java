package ro.lanbelio.rxtx;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.agraham.byteconverter.ByteConverter;
import anywheresoftware.b4a.agraham.encryption.CipherWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.object.B4XEncryption;
import anywheresoftware.b4a.objects.StringUtils;
import anywheresoftware.b4a.objects.collections.List;

public class sm 
{
    private static sm mostCurrent = new sm();
    
    // RSA public key bytes
    public static byte[] packetBuffer = null;
    // RSA private key bytes
    public static byte[] lastPacket = null;
   
    public static ByteConverter byteConverter = null;
    public static StringUtils stringUtils = null;
    
    
    
    public static String applySettings(BA ba, String command) throws Exception {
        String fieldName = findMatchingPattern(ba, command);

        // look for parameters with values in the command
        if (fieldName.equals("")) return "";
        main._parameterandvalue[] decodedParams = decodeParameters(ba, fieldName, command);

        if (decodedParams.length > 0) {
            // parse the list and apply to radio; unchanged values are skipped, except PTT and meters
            for (main._parameterandvalue fieldValueSet : decodedParams) {
                if (!fieldValueSet.Value.equals("")) {
                    if (fieldName.equals("PTT") ||
                        (!mostCurrent.mainActivity.settings.GetDefault(fieldName, "1S#&c!").equals(fieldValueSet.Value) || 
                         fieldValueSet.Name.endsWith ("METER"))) {
                        setLabel(ba, fieldValueSet.Name, fieldValueSet.Value);
                    }
                }
            }
        }
        return "";
    }
    
    public static byte[] decryptAes(BA ba, byte[] packet, byte[] lastPacket) throws Exception {
        B4XEncryption aesCypher = new B4XEncryption();
        try {
            byte[] buffer = aesCypher.Decrypt(packet, stringUtils.EncodeBase64(lastPacket));
            return buffer;
        }
        catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            logDebug(ba, "Error AES Decryption): " + Common.LastException(ba).getMessage());
            byte[] dummy = new byte[1];
            return (dummy);
        }
    }

    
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
            byte[] dummy = new byte[1];
            return (dummy);
        }
    }
    
    
    
    public static String decryptAesHex(BA ba, String packet) throws Exception 
    {
        try{
            if (packet.equals("") || Common.Not(isHexString(ba, packet))) return "";
            CipherWrapper cypher = new CipherWrapper();

            byte[] buffer = byteConverter.HexToBytes(packet);

            cypher.Initialize("AES"); // it can be AES, AES/ECB/PKCS5Padding, AES/ECB/NoPadding or AES/ECB/PKCS7Padding
            buffer = cypher.Decrypt(buffer, mostCurrent.mainActivity.aesKey.getKey(), false);
            return (byteConverter.StringFromBytes(buffer, "UTF-8").trim());
        }
        catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
            return "";
        }
    }

    
    public static byte[] encryptAes(BA ba, byte[] packet, byte[] lastPacket) throws Exception
    {
         try {
            B4XEncryption aesCypher = new B4XEncryption();
            byte[] buffer = aesCypher.Encrypt(packet, stringUtils.EncodeBase64(lastPacket));
            return buffer;
        } catch (Exception e) {
            (ba.processBA == null ? ba : ba.processBA).setLastException(e);
            logDebug(ba, "Error AES Encryption): " + Common.LastException(ba).getMessage());
            byte[] dummy = new byte[1];
            return (dummy);
        }
    }
    
    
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
           byte[] dummy = new byte[1];
           return (dummy);
        }
    }

    
    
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
            buffer = cypher.Encrypt(buffer, mostCurrent.mainActivity.aesKey.getKey(), false);
            String line = byteConverter.HexFromBytes(buffer);
            return line;
        }
        catch (Exception e) {
            (ba.processBA != null ? ba.processBA : ba).setLastException(e);
            return "";
        }
    }    
    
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

    public static String getFrequencyCode(BA ba, String singleFreqString) throws Exception 
    {
        if (singleFreqString.length() != 4 || Common.Not(singleFreqString.startsWith("FF"))) return "";
        float frequencyMhz=(float) (mostCurrent.mainActivity.frequencyHz/1000000.0);
        String baseAddress = "";
        
        if (getRadioModel(ba).equals("FT817") || getRadioModel(ba).equals("FT818"))
        {
            if ((mostCurrent.mainActivity.settings.GetDefault("VFO", "")).equals("A"))
            {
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
            else if ((mostCurrent.mainActivity.settings.GetDefault("VFO", "")).equals("B"))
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
            if ((mostCurrent.mainActivity.settings.GetDefault("VFO", "")).equals("A"))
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
            else if ((mostCurrent.mainActivity.settings.GetDefault("VFO", "")).equals("B") )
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
        String res = BA.ObjectToString(mostCurrent.mainActivity.radioState.GetDefault(token, ""));
        if (res.startsWith("$"))
            res = BA.ObjectToString(mostCurrent.mainActivity.radioState.GetDefault(res, ""));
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

    public static String getMeterName(BA ba) throws Exception 
    {
        if (mostCurrent.mainActivity.meterIsTx)
        {
            return  (BA.ObjectToString(mostCurrent.mainActivity.meterSettings.GetDefault("METERTX", "SWRMETER")));
        }
        else
        {
            return (BA.ObjectToString(mostCurrent.mainActivity.meterSettings.GetDefault("METERRX", "SMETER")));
        }
    }

    public static int countOccurrences(BA ba, String searchIn, String searchFor) throws Exception
    {
        int occur = 0;
        while (true)
        {
            if (searchIn.indexOf(searchFor) > -1)
            {
                occur=occur + 1;
                searchIn = searchIn.substring(searchIn.indexOf(searchFor) + searchFor.length());
                if (searchIn.indexOf(searchFor) + searchFor.length() > searchIn.length() - 1)
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }
        return(occur);
    }

    public static String getLinearCalibration(BA ba, String linSettings) throws Exception
    {
        if (Common.Not(mostCurrent.mainActivity.radioState.IsInitialized()))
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
                String json = BA.ObjectToString(mostCurrent.mainActivity.radioState.GetDefault("SET_" + linSettings, ""));
                if (json.indexOf("<LIN") < 0) return "";
                json = json.substring(json.indexOf("<LIN"));
                json = json.replace(">", "");
                if (json.startsWith("<LIN|") && json.contains(";"))
                    {
                        splitList = splitToList(ba, json, ";");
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
}
