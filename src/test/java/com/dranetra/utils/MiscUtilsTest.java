package com.dranetra.utils;

import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.EventSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Badge decoding and id extraction, as EventPageActivity.processScan and createLead use them. */
@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {

    @Test
    public void badgeIdIsTheIdFieldWithoutLeadingZeros() {
        EventSettings seed = settings();
        assertEquals("100001", scanCode(seed, "00100001|Ann|Lee"));
        assertEquals("0", scanCode(seed, "0000|Ann|Lee"));
        assertEquals("42", scanCode(seed, "ID-0042X|Ann"));
        assertEquals("42AB", scanCode(settings("id_numeric_only", "0"), "0042AB|Ann"));
        assertEquals("777", scanCode(settings("id_field", "3"), "Ann||0777|Lee"));
        assertArrayEquals(new String[]{"100001", "", "Lee"}, records(seed, "100001||Lee"));
    }

    @Test
    public void framingAndIgnoredCharsAreDroppedBeforeSplitting() {
        EventSettings framed = settings("start_char", "02", "end_char", "03", "ignore_chars", "0D0A00000000");
        String badge = "noise\u0002100003|Chloe\r\n|Martin\u0003trailer";
        assertEquals("100003", scanCode(framed, badge));
        assertArrayEquals(new String[]{"100003", "Chloe", "Martin"}, records(framed, badge));
    }

    @Test
    public void encryptedBadgeIsDecryptedWithTheShowKey() {
        EventSettings encrypted = settings("encrypt_char", "7E");
        byte[] data = Tea.encrypt("~0100042|Ann|Lee", encrypted.getEncryptionKey(), '~', (byte) encrypted.getPaddingChar());
        String text = decode(encrypted, data);
        assertEquals("100042", scanCode(encrypted, text));
        assertArrayEquals(new String[]{"0100042", "Ann", "Lee"}, records(encrypted, text));
        data = Tea.encrypt("~0100043|Zo\u00EB|M\u00FCller", encrypted.getEncryptionKey(), '~', (byte) encrypted.getPaddingChar());
        assertArrayEquals(new String[]{"0100043", "Zo\u00EB", "M\u00FCller"}, records(encrypted, decode(encrypted, data)));
    }

    @Test
    public void badgeBytesAreReadInTheBadgeEncoding() {
        byte[] windows1252 = {'7', '|', 'Z', 'o', (byte) 0xEB, '|', 'C', 'a', 'f', (byte) 0x80};
        assertArrayEquals(new String[]{"7", "Zo\u00EB", "Caf\u20AC"},
                records(settings("badge_encoding", "0"), decode(settings("badge_encoding", "0"), windows1252)));
        byte[] utf8 = "7|Zo\u00EB|M\u00FCller".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(new String[]{"7", "Zo\u00EB", "M\u00FCller"}, records(settings(), decode(settings(), utf8)));
    }

    /** The seed show's badge settings (stubs/server/seed.json), with the given ones changed. */
    private static EventSettings settings(String... changes) {
        final Map<String, String> map = new HashMap<String, String>();
        String[] seed = {"delimiter", "7C", "id_field", "1", "encryption_key", "0123456789ABCDEF", "encrypt_char", "00",
                "padding_char", "1F", "start_char", "00", "end_char", "00", "ignore_chars", "000000000000",
                "badge_priority", "3", "id_numeric_only", "1", "badge_encoding", "1"};
        for (int i = 0; i < seed.length; i += 2) {
            map.put(seed[i], seed[i + 1]);
        }
        for (int i = 0; i < changes.length; i += 2) {
            map.put(changes[i], changes[i + 1]);
        }
        return new EventSettings(new DataBaseManager() {
            @Override
            public Map<String, String> getEventSettings() {
                return map;
            }
        });
    }

    /** Scanner bytes to badge text, as processScan reads them (Android's default charset is UTF-8). */
    private static String decode(EventSettings s, byte[] data) {
        if (s.getEncryptChar() > 0) {
            return MiscUtils.decryptLeadData(data, s.getEncryptionKey(), s.getEncryptChar(), s.getPaddingChar(),
                    s.getBadgeEncoding());
        }
        return new String(s.getBadgeEncoding() == 1 ? data : MiscUtils.convertWindows1252ToUTF8(data), StandardCharsets.UTF_8);
    }

    private static String scanCode(EventSettings s, String text) {
        return MiscUtils.trimLeadingZeros(MiscUtils.leadIDFromScanData(text, s.getDelimiter(), s.getIdField(),
                s.getStartChar(), s.getEndChar(), s.getIgnoreChars(), s.getIdNumericOnly(), null));
    }

    private static String[] records(EventSettings s, String text) {
        return MiscUtils.fieldsFromScanData(text, s.getDelimiter(), s.getStartChar(), s.getEndChar(), s.getIgnoreChars());
    }
}
