package com.lorroria.android.eb;

import android.telephony.PhoneNumberUtils;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds a GSM SMS-DELIVER PDU (no service centre, 7-bit body, UTC time stamp) as a radio hands it
 * to Android. A sender of digits (optionally "+") is a phone number; any other sender is alphanumeric.
 */
final class Pdus {

    static byte[] deliver(String sender, String body, long timeMillis) {
        try {
            return build(sender, body, timeMillis);
        } catch (EncodeException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] build(String sender, String body, long timeMillis) throws EncodeException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        if (sender.matches("\\+?[0-9]+")) {
            byte[] bcd = PhoneNumberUtils.networkPortionToCalledPartyBCD(sender); // TOA + digits
            pdu.write(sender.replace("+", "").length());
            pdu.write(bcd, 0, bcd.length);
        } else {
            byte[] packed = GsmAlphabet.stringToGsm7BitPacked(sender); // septet count + packed
            pdu.write((sender.length() * 7 + 3) / 4);
            pdu.write(0xD0);
            pdu.write(packed, 1, packed.length - 1);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        t.setTimeInMillis(timeMillis);
        int[] fields = {t.get(Calendar.YEAR) % 100, t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH),
                t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE), t.get(Calendar.SECOND), 0};
        for (int f : fields) {
            pdu.write((f % 10) << 4 | f / 10); // swapped semi-octets
        }
        byte[] ud = GsmAlphabet.stringToGsm7BitPacked(body); // UDL + packed body
        pdu.write(ud, 0, ud.length);
        return pdu.toByteArray();
    }
}
