package com.dallelor.analogpresets;

import com.dallelor.system.JANOS;

import java.io.IOException;

public class Jrmon {
    /**
     * Parses a relay command such as "c1+3" and applies it in one call. False means the command
     * was rejected. An '=' with no digits after it throws NumberFormatException.
     */
    public static boolean parseCommand(String command) throws IOException {

        int states = 0, mask = 0, parameter = 0;
        boolean close = false, open = false, toggle = false, reset = false, setcounters = false, dosetcounters = false;
        boolean pulse = false, value = false, stop = false;
        int shift = 0;		// each '+' moves the next channel up by a bank of 8 outputs

        int len = command.length();
        char chars[] = new char[len];
        command.toLowerCase().getChars(0, len, chars, 0);

        // * lets us send a command to all channels at once
        int currentstates = JANOS.getOutputStates();

        for (int i = 0; i < len && !stop; i++) {
            switch (chars[i]) {

                // A mode letter applies to every channel that follows it until another mode letter
                // appears.
                case 'o':
                case 'c':
                case 't':
                    if (chars[i] == 'o') {
                        open = true;
                        close = false;
                        toggle = false;
                        reset = false;
                        setcounters = false;
                    } else if (chars[i] == 'c') {
                        close = true;
                        open = false;
                        toggle = false;
                        reset = false;
                        setcounters = false;
                    } else if (chars[i] == 't') {
                        open = false;
                        close = false;
                        toggle = true;
                        reset = false;
                        setcounters = false;
                    }

                    break;

                case 's':
                    open = false;
                    close = false;
                    toggle = false;
                    reset = false;
                    setcounters = true;
                    dosetcounters = true;
                    break;

                case 'p':
                    pulse = true;
                    break;

                case '=':
                    String cmd = "";

                    // i is advanced past the digits so they are not read again as channel numbers
                    // 1 to 8.
                    int n = i+1;
                    while (n < command.length() && Character.isDigit(command.charAt(n))) {
                        cmd += command.charAt(n);
                        i++;
                        n++;
                    }

                    for (n = 0; n < cmd.length(); n++)
                        if (!Character.isDigit(cmd.charAt(n)))
                            return false;	// invalid

                    parameter = new Integer(cmd).intValue();
                    value = true;
                    break;

                case '+':
                    shift++;
                    break;

                // Toggle is not accepted with '*'. The mask covers 16 outputs, two banks of 8.
                // Under 's' the states are left unchanged.
                case '*':	// all relays
                    if (!open && !close && !reset && !setcounters)
                        return false;	// invalid command
                    mask |= 0xFFFF;
                    if (close) {
                        states = 0xFFFF;
                    } else if (open) {
                        states = 0;
                    }

                    break;

                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                    if (!open && !close && !toggle && !reset && !setcounters)
                        return false;	// invalid command

                    // Maps '1'..'8' to bit 0..7.
                    n = command.charAt(i) - '1';
                    if (shift==0) {
                        mask |= 1 << n;	// all the bits for the requested command...
                        if (close) {
                            states |= 1 << n;	// move the 1 bit into the nth bit pos and OR it with current states
                        } else if (open) {
                            states &= ~(1 << n);	// clear the nth bit in states
                        } else if (toggle) {
                            int t = ~currentstates;		// flip all the outputs in currentstates
                            t = (t >> n) & 1;		// move it to the lsb and clear all other bits (leaving the "opposite" of the current state).
                            // t is now either 0 or 1, so flip the nth bit to copy it
                            states ^= t << n;		// the nth bit in states becomes the opposite of the current output state
                        }

                    } else {
                        // + binds tighter than <<, so each '+' adds 8 bits. For example, "c+3"
                        // sets bit 2 + 8 = 10.
                        mask |= 1 << n + 8*shift;	// all the bits for the requested command...
                        if (close) {
                            states |= 1 << n << 8*shift;	// move the 1 bit into the nth bit pos and OR it with current states
                        } else if (open) {
                            states &= ~(1 << n << 8*shift);	// clear the nth bit in states
                        } else if (toggle) {
                            int t = ~currentstates;		// flip all the outputs in currentstates
                            t = (t >> n >> 8*shift) & 1;		// move it to the lsb and clear all other bits (leaving the "opposite" of the current state).
                            // t is now either 0 or 1, so flip the nth bit to copy it
                            states ^= t << n << 8*shift;		// the nth bit in states becomes the opposite of the current output state
                        }

                    }

                    // A '+' prefix only affects the next channel digit.
                    shift = 0;
                    break;

                default:
                    break;

            }
            // next command
        }

        // A value needs 'p' or 's'. 'p' together with 's' and a value is rejected. 's' always
        // needs a value.
        if (value && !pulse && !dosetcounters) {
            return false;
        }

        if (value && pulse && dosetcounters) {
            return false;
        }

        if (dosetcounters && !value) {
            return false;
        }

        // If no channel is named, nothing is written, yet the command still returns true. A pulse
        // without '=' passes 0 as the parameter. 's' sets the counters of the named inputs.
        if (mask != 0) {
            if (dosetcounters) {
                for (int n = 0; n < 12; n++)
                    if ((mask & (1 << n)) != 0)
                        JANOS.setInputCounter(n, parameter);
            } else if (pulse) {
                JANOS.setOutputPulsed(states, mask, parameter);
            } else {
                JANOS.setOutputStates(states, mask);
            }
        }

        return true;


    }


}
