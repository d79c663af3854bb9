package ro.lanbelio.rxtx;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.collections.List;

public class sm {
    private static sm mostCurrent = new sm();
    public static boolean isReady = false;
    public main mainInstance = null;

    /**
     * Main CAT loop: sends the queued commands to the radio and, when the queue is empty,
     * queues the periodic polling reads.
     */
    public static class ResumableSub_CatLoopV4 extends BA.ResumableSub {
        /**
         * The decoded arrays are stored with their own index and length so the iteration can
         * continue across states 305/306 and 307/308.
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
         * Absolute deadline in milliseconds, based on DateTime.getNow.
         */
        long _itimeout = 0L;
        String _brd = "";
        /**
         * Kept across polling passes, so each pass reads the next list entry.
         */
        int _idxparameter = 0;
        main._parameterandvalue[] _pav = null;
        main._parameterandvalue _pv = null;
        List _lst = null;
        List _lst2 = null;
        String _p = "";
        BA _ba;

        @Override
        public void resume(BA ba, Object[] result) throws Exception {
            while (true) {
                try {
                    while (true) {
                        switch (state) {
                            case -1:
                                return;
                            case 0:
                                state = 1;
                                // Yields once before starting. The resume target is state 303,
                                // which resets the locals and reads the brand before the first
                                // check.
                                Common.Sleep(_ba, this, 0);
                                state = 303;
                                return;
                            case 1:
                                state = 302;
                                // The loop runs only while catLoopRunning is true. Once it is
                                // false, state 302 ends the sub.
                                if (mostCurrent.mainInstance.catLoopRunning) {
                                    state = 3;
                                }
                                continue;
                            case 3:
                                state = 4;
                                continue;
                            case 4:
                                state = 296;
                                // Queued commands come before polling. New reads are queued only
                                // when the queue is empty and radioBusy is false. When the radio
                                // is busy and the queue is empty, the pass does nothing.
                                if (mostCurrent.mainInstance.commandQueue.getSize() > 0) {
                                    state = 6;
                                    continue;
                                }
                                if (Common.Not(mostCurrent.mainInstance.radioBusy)) {
                                    state = 184;
                                }
                                continue;
                            case 6:
                                state = 7;
                                // Queue entries have the form "PARAM=VALUE", split at the first
                                // "=", so the value itself may contain "=". An entry without "="
                                // makes substring throw with no catch state active, and the
                                // exception leaves resume.
                                _cmd = BA.ObjectToString(mostCurrent.mainInstance.commandQueue.Get(0));
                                _param = _cmd.substring(0, _cmd.indexOf("="));
                                _val = _cmd.substring(_cmd.indexOf("=") + 1);
                                // The entry is removed before it is processed, so a command that
                                // fails is not retried.
                                mostCurrent.mainInstance.commandQueue.RemoveAt(0);
                                continue;
                            case 7:
                                state = 182;
                                // A value of "READ" sends a read and waits for the reply. Any
                                // other value is a set command.
                                if (_val.equals("READ")) {
                                    state = 9;
                                    continue;
                                }
                                state = 65;
                                continue;
                            case 9:
                                state = 10;
                                // The READ_<param> setting gives the reply template used by the
                                // completeness checks. A value starting with "$" names another
                                // setting, which is resolved one level only.
                                _t = BA.ObjectToString(mostCurrent.mainInstance.settings.GetDefault("READ_" + _param, ""));
                                continue;
                            case 10:
                                state = 15;
                                if (_t.startsWith("$")) {
                                    state = 12;
                                }
                                continue;
                            case 12:
                                state = 15;
                                _t = BA.ObjectToString(mostCurrent.mainInstance.settings.GetDefault(_t, ""));
                                continue;
                            case 15:
                                state = 16;
                                _s = sm._buildcommand(_ba, _param, "READ");
                                // The buffer and awaitingReply are cleared before sending, so
                                // bytes left from an earlier exchange are not decoded as this
                                // reply.
                                mostCurrent.mainInstance.replyBuffer = "";
                                mostCurrent.mainInstance.awaitingReply = false;
                                continue;
                            case 16:
                                state = 21;
                                if (_s.endsWith("err")) {
                                    // A built command ending in "err" is logged and not sent. An
                                    // empty one is also not sent, but the wait still runs.
                                    state = 18;
                                    continue;
                                }
                                if (!_s.equals("")) {
                                    state = 20;
                                }
                                continue;
                            case 18:
                                state = 21;
                                sm._logdebug(_ba, "Read Cmd Error: " + _s);
                                continue;
                            case 20:
                                state = 21;
                                sm._sendhexcommand(_ba, _s);
                                continue;
                            case 21:
                                state = 22;
                                // Each reply gets a 100 ms window, checked every 2 ms.
                                _itimeout = DateTime.getNow() + 100L;
                                continue;
                            case 22:
                                // wait for the reply until the timeout
                                state = 63;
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
                                // FT8x7-like radios are judged by reply length. For other radios,
                                // the wait ends early only once awaitingReply is true and the
                                // buffer is empty; otherwise it runs until the timeout.
                                if (sm._isft8x7_like(_ba)) {
                                    state = 27;
                                    continue;
                                }
                                if (mostCurrent.mainInstance.awaitingReply
                                        && mostCurrent.mainInstance.replyBuffer.equals("")) {
                                    state = 61;
                                }
                                continue;
                            case 27:
                                state = 28;
                                continue;
                            case 28:
                                // the reply length tells whether the awaited answer is complete
                                state = 59;
                                // A reply longer than 10 characters is thrown away without
                                // decoding, and the wait ends at once.
                                if (mostCurrent.mainInstance.replyBuffer.length() > 10) {
                                    state = 30;
                                    continue;
                                }
                                // FREQ and MODE replies are both complete at exactly 10
                                // characters, and both are decoded under the name "FREQ" (state
                                // 32).
                                if (_param.equals("FREQ") || _param.equals("MODE")) {
                                    if (mostCurrent.mainInstance.replyBuffer.length() == 10) {
                                        state = 32;
                                        continue;
                                    }
                                }
                                // Labelled block: "break complete" means the reply is whole and
                                // goes to decoding at state 46. A plain "continue" leaves state at
                                // 59, which leads back to state 22 to keep waiting until
                                // _itimeout.
                                complete: {
                                    if (_param.equals("SMETER")) {
                                        if (mostCurrent.mainInstance.replyBuffer.length() == 2) {
                                            break complete;
                                        }
                                    }
                                    // Eight-character names ending in METER (for example
                                    // "SWRMETER") count as complete at either 4 or 2 characters.
                                    if (sm._isft8x7_like(_ba) && _param.length() == 8 && _param.endsWith("METER")) {
                                        if (mostCurrent.mainInstance.replyBuffer.length() == 4) {
                                            break complete;
                                        }
                                        if (mostCurrent.mainInstance.replyBuffer.length() == 2) {
                                            break complete;
                                        }
                                    }
                                    if (_t.toUpperCase().startsWith("<RE")) {
                                        if (mostCurrent.mainInstance.replyBuffer.length() == 4) {
                                            break complete;
                                        }
                                    }
                                    if (!_param.equals("PTT")) {
                                        continue;
                                    }
                                    if (mostCurrent.mainInstance.replyBuffer.length() != 2) {
                                        continue;
                                    }
                                }
                                state = 46;
                                continue;
                            case 30:
                                state = 59;
                                mostCurrent.mainInstance.replyBuffer = "";
                                // The second assignment overrides the first and ends the wait.
                                state = 63;
                                continue;
                            case 32:
                                state = 33;
                                _pav = sm._decodeparameters(_ba, "FREQ", mostCurrent.mainInstance.replyBuffer);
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
                                // "*" is removed from decoded names before comparing them and
                                // updating labels.
                                _s = _pv.Name.replace("*", "");
                                continue;
                            case 39:
                                // "1S#&c!" is a default no stored value equals, so unknown parameters always update
                                state = 42;
                                // Empty values are ignored. PTT and names ending in METER always
                                // update the label, even when unchanged. Other names update only
                                // when the value differs from paramValues.
                                if (!_pv.Value.equals("")) {
                                    if (!_s.equals("PTT")) {
                                        if (mostCurrent.mainInstance.paramValues.GetDefault(_s, "1S#&c!")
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
                                // The buffer is cleared after decoding even when nothing was
                                // decoded, so the next read starts empty.
                                mostCurrent.mainInstance.replyBuffer = "";
                                state = 63;
                                continue;
                            case 46:
                                state = 47;
                                _pav = sm._decodeparameters(_ba, _param, mostCurrent.mainInstance.replyBuffer);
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
                                if (!_pv.Value.equals("")) {
                                    if (!_s.equals("PTT")) {
                                        // Same rule as for FREQ, except that names starting with
                                        // TXPWR also always update. Here the TXPWR and METER tests
                                        // use the name before "*" is removed.
                                        if (mostCurrent.mainInstance.paramValues.GetDefault(_s, "1S#&c!")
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
                                mostCurrent.mainInstance.replyBuffer = "";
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
                                // The SET_<param> template decides between the "<WE"
                                // read-modify-write path and a plain built command. "$"
                                // indirection works the same as for reads.
                                _t = BA.ObjectToString(mostCurrent.mainInstance.settings.GetDefault("SET_" + _param, ""));
                                continue;
                            case 66:
                                state = 71;
                                if (_t.startsWith("$")) {
                                    state = 68;
                                }
                                continue;
                            case 68:
                                state = 71;
                                _t = BA.ObjectToString(mostCurrent.mainInstance.settings.GetDefault(_t, ""));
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
                                // The address is the text between the 3-character "<WE" prefix and
                                // the first ";". Example: "<WE0123;..." gives "0123". The template
                                // must contain ";", because no catch state is active here.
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
                                // Addresses starting with "FF" pass through _normalizeaddress
                                // before the length and range checks.
                                _addr = sm._normalizeaddress(_ba, _addr);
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
                                if (sm._isft817_like(_ba)) {
                                    state = 86;
                                    continue;
                                }
                                if (!sm._getradiomodel(_ba).equals("FT857")
                                        && !sm._getradiomodel(_ba).equals("FT897")) {
                                    continue;
                                }
                                state = 94;
                                continue;
                            case 86:
                                state = 87;
                                continue;
                            case 87:
                                state = 92;
                                // FT817-like radios: addresses below 85 are cleared. An empty
                                // address then fails the length test at state 102, so no write is
                                // sent.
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
                                // FT857/FT897: addresses below 104 are cleared in the same way.
                                // The test at state 102 still applies its own lower bound of 85 to
                                // every model.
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
                                // The read-modify-write runs only when _isconfigempty returns true
                                // and the address is 4 hex digits of at least 85. When
                                // _isconfigempty returns false, the loop pauses 2000 ms and sends
                                // nothing for this command.
                                if (sm._isconfigempty(_ba) && _addr.length() == 4 && sm._ishexstring(_ba, _addr)
                                        && sm._hextoint(_ba, _addr) >= 85) {
                                    state = 104;
                                    continue;
                                }
                                if (Common.Not(sm._isconfigempty(_ba))) {
                                    state = 146;
                                }
                                continue;
                            case 104:
                                state = 105;
                                mostCurrent.mainInstance.replyBuffer = "";
                                mostCurrent.mainInstance.awaitingReply = false;
                                sm._setpollingpaused(_ba, true);
                                mostCurrent.mainInstance.retryCount = 0;
                                mostCurrent.mainInstance.pollTimer.setEnabled(true);
                                // Reads the current value at _addr. Example: "0055" sends
                                // "00550000BB". Polling is paused and the retry count reset before
                                // sending, so the reply is not mixed with a poll reply.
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
                                // Exactly 4 characters is the current 16-bit value. A longer reply
                                // abandons this write. A shorter one keeps waiting; if the 100 ms
                                // pass with no reply, nothing is written.
                                if (mostCurrent.mainInstance.replyBuffer.length() == 4) {
                                    state = 110;
                                    continue;
                                }
                                if (mostCurrent.mainInstance.replyBuffer.length() > 4) {
                                    state = 142;
                                }
                                continue;
                            case 110:
                                state = 111;
                                continue;
                            case 111:
                                state = 140;
                                // Errors anywhere in states 113 to 137 go to state 139. State 139
                                // logs and then leads into 140, so the write at 564 runs on both
                                // paths with whatever _hex currently holds.
                                catchState = 139;
                                state = 113;
                                continue;
                            case 113:
                                state = 114;
                                catchState = 139;
                                _lst = new List();
                                _lst2 = new List();
                                // Template layout: the part before the first "," is split on ";",
                                // and its second and third fields joined form the bit mask.
                                // Example: "0000" + "1110" + "00000000" gives _bin
                                // "0000111000000000", so _bits is 3 and _start is 4. Fewer than
                                // three ";" fields makes Get(2) throw, which goes to state 139.
                                _lst = sm._splittolist(_ba, _t, ",");
                                _lst2 = sm._splittolist(_ba, BA.ObjectToString(_lst.Get(0)), ";");
                                _bin = BA.ObjectToString(_lst2.Get(1)) + BA.ObjectToString(_lst2.Get(2));
                                _bits = sm._countoccurrences(_ba, _bin, "1");
                                _start = _bin.indexOf("1");
                                continue;
                            case 114:
                                state = 119;
                                // A mask with no 1 bits leaves no field to patch, so the write is
                                // skipped.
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
                                _s = BA.ObjectToString(_lst.Get(1));
                                continue;
                            case 120:
                                state = 125;
                                // An empty value mapping after the "," also skips the write.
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
                                // "<LIN" maps the value numerically: the calibrated reading is
                                // truncated to int and written as a binary string _bits wide.
                                _t = sm._tobinarystring(_ba,
                                        (int) Double.parseDouble(sm._calibratereading(_ba, _param, _val)), _bits);
                                continue;
                            case 130:
                                state = 131;
                                // The value is looked up as "<val>=<code>;" in the second comma
                                // field. Example: _s "OFF=0;ON=1;" with _val "ON" gives _t "1". A
                                // missing key or missing ";" makes substring throw, which leads to
                                // state 139.
                                _s = _s.substring(_s.indexOf(_val + "="));
                                _s = _s.substring(_s.indexOf("=") + 1);
                                _t = _s.substring(0, _s.indexOf(";"));
                                continue;
                            case 131:
                                state = 136;
                                // A code that is not already _bits characters long is read as hex
                                // and widened to a binary string of _bits characters.
                                if (_t.length() != _bits) {
                                    state = 133;
                                }
                                continue;
                            case 133:
                                state = 136;
                                _t = sm._hextobinary(_ba, _t, _bits);
                                continue;
                            case 136:
                                state = 137;
                                continue;
                            case 137:
                                // replace the masked bits of the current value with the new ones
                                state = 140;
                                _hex = sm._hextobinary(_ba, mostCurrent.mainInstance.replyBuffer, 16);
                                // Example: replyBuffer "00FF" gives _hex "0000000011111111". With
                                // _start 4, _bits 3 and _t "101", characters 4 to 6 are replaced,
                                // giving "0000101011111111", which _binarytohex turns back into
                                // the value to write. _t must be exactly _bits long, or the result
                                // is no longer 16 characters.
                                _t = _hex.substring(0, _start) + _t + _hex.substring(_start + _bits);
                                _hex = sm._binarytohex(_ba, _t);
                                continue;
                            case 139:
                                state = 140;
                                catchState = 0;
                                sm._logdebug(_ba, "catloop: " + Common.LastException(_ba).getMessage());
                                sm._logdebug(_ba, "catloop err: " + _s);
                                continue;
                            case 140:
                                state = 143;
                                catchState = 0;
                                mostCurrent.mainInstance.replyBuffer = "";
                                sm._setpollingpaused(_ba, true);
                                mostCurrent.mainInstance.retryCount = 0;
                                mostCurrent.mainInstance.pollTimer.setEnabled(true);
                                // Write frame is address, then the new 4-digit hex value, then
                                // "BC". Example: "0055" + "0A3F" + "BC".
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
                                // Pause of 2000 ms when the write path is skipped because
                                // _isconfigempty returned false.
                                Common.Sleep(_ba, this, 2000);
                                state = 310;
                                return;
                            case 147:
                                state = 181;
                                mostCurrent.mainInstance.replyBuffer = "";
                                continue;
                            case 149:
                                state = 150;
                                _s = sm._buildcommand(_ba, _param, _val);
                                continue;
                            case 150:
                                state = 153;
                                if (mostCurrent.mainInstance.debugLog) {
                                    state = 152;
                                }
                                continue;
                            case 152:
                                state = 153;
                                sm._logdebug(_ba, _param + "=" + _val + ": " + _s);
                                // Set_RDS is called through processBA when one exists, otherwise
                                // through _ba.
                                Common.CallSubNew2(_ba.processBA == null ? _ba : _ba.processBA,
                                        mostCurrent.mainInstance.getObject(), "Set_RDS",
                                        _param + "=" + _val + ": " + _s);
                                sm._logdebug(_ba, _param + "=" + _val + ": " + _s);
                                continue;
                            case 153:
                                state = 177;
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
                                sm._logdebug(_ba, "SET Cmd Error: " + _s);
                                continue;
                            case 157:
                                state = 158;
                                continue;
                            case 158:
                                state = 161;
                                if (mostCurrent.mainInstance.debugLog) {
                                    state = 160;
                                }
                                continue;
                            case 160:
                                state = 161;
                                Common.CallSubNew2(_ba.processBA == null ? _ba : _ba.processBA,
                                        mostCurrent.mainInstance.getObject(), "Set_RDS",
                                        _param + "=" + _val + ": " + _s);
                                sm._logdebug(_ba, _param + "=" + _val + ": " + _s);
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
                                // Example: _s "AA<P50>BB" sends "AA", sleeps 50 ms, then keeps
                                // "BB". The pause value is the text up to the first ">" in _s.
                                // Polling is paused before each part is sent.
                                _t = _s.substring(0, _s.indexOf("<P"));
                                sm._setpollingpaused(_ba, true);
                                mostCurrent.mainInstance.retryCount = 0;
                                mostCurrent.mainInstance.pollTimer.setEnabled(true);
                                sm._sendhexcommand(_ba, _t);
                                _t = _s.substring(_s.indexOf("<P") + 2, _s.indexOf(">"));
                                continue;
                            case 164:
                                state = 169;
                                // A non-numeric pause value means no sleep. The text up to ">" is
                                // still dropped.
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
                                // If cutting the remainder fails, _s becomes empty and the loop
                                // ends. The text after the last marker is sent at state 179 like
                                // an ordinary command.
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
                                // Commands ending in "err" are never sent, whether they came from
                                // _buildcommand or were left over from splitting.
                                if (Common.Not(_s.endsWith("err"))) {
                                    state = 179;
                                }
                                continue;
                            case 179:
                                state = 180;
                                sm._setpollingpaused(_ba, true);
                                mostCurrent.mainInstance.retryCount = 0;
                                mostCurrent.mainInstance.pollTimer.setEnabled(true);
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
                                // Every processed command is followed by two loopDelay sleeps,
                                // here and at state 301. Example: loopDelay 50 gives at least 100
                                // ms per command, plus any reply wait.
                                Common.Sleep(_ba, this, mostCurrent.mainInstance.loopDelay);
                                state = 312;
                                return;
                            case 184:
                                // polling: queue the reads for the meters, frequency and other parameters
                                state = 185;
                                continue;
                            case 185:
                                state = 295;
                                // With skipMeters set, only the meter read is queued (state 288),
                                // and the parameter index does not advance.
                                if (Common.Not(mostCurrent.mainInstance.skipMeters)) {
                                    state = 187;
                                    continue;
                                }
                                state = 288;
                                continue;
                            case 187:
                                state = 188;
                                _meter = sm._getmetername(_ba);
                                continue;
                            case 188:
                                state = 286;
                                // Polling priority: the isReady full scan, then TX, then AUTOINFO
                                // ON, then SCOPDATA ON on icom radios, which queues nothing.
                                // Otherwise the rotating poll list is used.
                                if (sm.isReady) {
                                    state = 190;
                                    continue;
                                }
                                if (mostCurrent.mainInstance.txMode) {
                                    state = 204;
                                    continue;
                                }
                                if (mostCurrent.mainInstance.paramValues.GetDefault("AUTOINFO", "").equals("ON")) {
                                    state = 229;
                                    continue;
                                }
                                if (mostCurrent.mainInstance.paramValues.GetDefault("SCOPDATA", "").equals("ON")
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
                                // The index wraps to 0 once it passes the end of the list. An
                                // empty list still reaches Get(0), which throws with no catch
                                // state active.
                                if (_idxparameter > mostCurrent.mainInstance.parameterList.getSize() - 1) {
                                    state = 193;
                                }
                                continue;
                            case 193:
                                state = 196;
                                _idxparameter = 0;
                                continue;
                            case 196:
                                state = 197;
                                _p = BA.ObjectToString(mostCurrent.mainInstance.parameterList.Get(_idxparameter));
                                continue;
                            case 197:
                                state = 202;
                                // Only parameters with a READ_ template are queued, one per pass.
                                if (!mostCurrent.mainInstance.settings.GetDefault("READ_" + _p, "").equals("")) {
                                    state = 199;
                                }
                                continue;
                            case 199:
                                state = 202;
                                mostCurrent.mainInstance.commandQueue.Add(_p + "=READ");
                                continue;
                            case 202:
                                state = 286;
                                continue;
                            case 204:
                                state = 205;
                                continue;
                            case 205:
                                state = 216;
                                // In TX with swrMode the meter becomes SWRMETER and PTT is not
                                // read. Otherwise PTT is queued before the meter.
                                if (mostCurrent.mainInstance.swrMode) {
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
                                if (!mostCurrent.mainInstance.settings.GetDefault("READ_PTT", "").equals("")) {
                                    state = 212;
                                }
                                continue;
                            case 212:
                                state = 215;
                                mostCurrent.mainInstance.commandQueue.Add("PTT=READ");
                                continue;
                            case 215:
                                state = 216;
                                continue;
                            case 216:
                                state = 221;
                                if (!mostCurrent.mainInstance.settings.GetDefault("READ_" + _meter, "").equals("")) {
                                    state = 218;
                                }
                                continue;
                            case 218:
                                state = 221;
                                mostCurrent.mainInstance.commandQueue.Add(_meter + "=READ");
                                continue;
                            case 221:
                                state = 222;
                                continue;
                            case 222:
                                state = 227;
                                // In split operation, frequency is also read while transmitting.
                                if (mostCurrent.mainInstance.paramValues.GetDefault("SPLIT", "").equals("ON")) {
                                    state = 224;
                                }
                                continue;
                            case 224:
                                state = 227;
                                mostCurrent.mainInstance.commandQueue.Add("FREQ=READ");
                                continue;
                            case 227:
                                state = 286;
                                continue;
                            case 229:
                                state = 230;
                                continue;
                            case 230:
                                state = 239;
                                // With AUTOINFO ON, only icom radios queue anything. The meter
                                // read there is queued without checking for a READ_ template.
                                if (_brd.equals("icom")) {
                                    state = 232;
                                }
                                continue;
                            case 232:
                                state = 233;
                                continue;
                            case 233:
                                state = 238;
                                if (!mostCurrent.mainInstance.settings.GetDefault("READ_PTT", "").equals("")) {
                                    state = 235;
                                }
                                continue;
                            case 235:
                                state = 238;
                                mostCurrent.mainInstance.commandQueue.Add("PTT=READ");
                                continue;
                            case 238:
                                state = 239;
                                mostCurrent.mainInstance.commandQueue.Add(_meter + "=READ");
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
                                if (_idxparameter > mostCurrent.mainInstance.pollParameterList.getSize() - 1) {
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
                                _p = BA.ObjectToString(mostCurrent.mainInstance.pollParameterList.Get(_idxparameter));
                                continue;
                            case 250:
                                state = 255;
                                // MODE is dropped from the poll list for FT8x7-like radios. An
                                // emptied _p queues nothing at state 262.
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
                                // TXPWR is read through a key chosen by _gettxpowerkey.
                                _p = sm._gettxpowerkey(_ba);
                                continue;
                            case 261:
                                state = 262;
                                continue;
                            case 262:
                                state = 267;
                                if (!_p.equals("")) {
                                    if (!mostCurrent.mainInstance.settings.GetDefault("READ_" + _p, "").equals("")) {
                                        state = 264;
                                    }
                                }
                                continue;
                            case 264:
                                state = 267;
                                // Queue order per pass: the rotating parameter, the meter, FREQ,
                                // then PTT, each only when its READ_ template is set.
                                mostCurrent.mainInstance.commandQueue.Add(_p + "=READ");
                                continue;
                            case 267:
                                state = 268;
                                continue;
                            case 268:
                                state = 273;
                                if (!mostCurrent.mainInstance.settings.GetDefault("READ_" + _meter, "").equals("")) {
                                    state = 270;
                                }
                                continue;
                            case 270:
                                state = 273;
                                mostCurrent.mainInstance.commandQueue.Add(_meter + "=READ");
                                continue;
                            case 273:
                                state = 274;
                                continue;
                            case 274:
                                state = 279;
                                if (!mostCurrent.mainInstance.settings.GetDefault("READ_FREQ", "").equals("")) {
                                    state = 276;
                                }
                                continue;
                            case 276:
                                state = 279;
                                mostCurrent.mainInstance.commandQueue.Add("FREQ=READ");
                                continue;
                            case 279:
                                state = 280;
                                continue;
                            case 280:
                                state = 285;
                                if (!mostCurrent.mainInstance.settings.GetDefault("READ_PTT", "").equals("")) {
                                    state = 282;
                                }
                                continue;
                            case 282:
                                state = 285;
                                mostCurrent.mainInstance.commandQueue.Add("PTT=READ");
                                continue;
                            case 285:
                                state = 286;
                                continue;
                            case 286:
                                state = 295;
                                // The index advances after every pass that reaches state 286,
                                // whichever branch queued the reads.
                                _idxparameter++;
                                Common.Sleep(_ba, this, 0);
                                state = 313;
                                return;
                            case 288:
                                state = 289;
                                continue;
                            case 289:
                                state = 294;
                                if (!mostCurrent.mainInstance.settings.GetDefault("READ_" + _meter, "").equals("")) {
                                    state = 291;
                                }
                                continue;
                            case 291:
                                state = 294;
                                mostCurrent.mainInstance.commandQueue.Add(_meter + "=READ");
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
                                // The stop is logged on the pass that sees the flag cleared. The
                                // loop still sleeps once more before ending at state 302.
                                if (!mostCurrent.mainInstance.catLoopRunning) {
                                    state = 298;
                                }
                                continue;
                            case 298:
                                state = 301;
                                sm._logdebug(_ba, "CAT Loop stopped");
                                continue;
                            case 301:
                                state = 1;
                                Common.Sleep(_ba, this, mostCurrent.mainInstance.loopDelay);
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
                                // The brand is read once when the loop starts and lowercased for
                                // the "icom" comparisons. A later brand change is not seen by this
                                // run.
                                _brd = sm._getradiobrand(_ba).toLowerCase();
                                _idxparameter = 0;
                                _s = "";
                                continue;
                            case 304:
                                state = 25;
                                continue;
                            case 305:
                                state = 43;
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
                    // With catchState 0 the exception leaves resume. Otherwise execution continues
                    // at the catch state, with the exception kept for LastException.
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
