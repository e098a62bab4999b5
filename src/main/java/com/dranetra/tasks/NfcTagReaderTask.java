/*
 * Reads text from one NFC tag off the UI thread and hands it to a Callback. The constructor fixes
 * which technology to use through tagType, a class name string. doInBackground takes the Tag from
 * the first execute argument, opens the matching tech, reads, closes it and wraps either the text
 * or the caught exception in an AsyncTaskResult. onPostExecute then runs on the UI thread and
 * calls exactly one of onError or onSuccess. In every reading branch an empty result string counts
 * as a failure and becomes an IOException "Tag Read failed".
 */
package com.dranetra.tasks;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Arrays;

public class NfcTagReaderTask extends AsyncTask<Tag, Void, AsyncTaskResult<String>> {

    private static final String TAG = "NfcTagReaderTask";

    /**
     * Checked against the getName() of NfcV, Ndef, MifareUltralight and MifareClassic, in that
     * order; any other value returns "Tag Type not supported" without touching the tag.
     */
    private String tagType;

    /**
     * The first byte of each NfcV reply is compared with this; zero means no error flags are set.
     */
    private final byte errorFlagsOk = 0;

    private Tag tag;
    private final Callback callback;

    public NfcTagReaderTask(String tagType, Callback callback) {
        this.tagType = tagType;
        this.callback = callback;
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(Tag... params) {
        // Only the first Tag is used and any others are ignored. This line sits outside every try
        // block, so execute needs at least one argument.
        tag = params[0];
        if(tagType == NfcV.class.getName()) {
            NfcV tech = NfcV.get(tag);
            try {
                // SYSTEM_INFO
                byte[] systemInfoCmd = new byte[]{(byte)0x00, // Flags Bits Reserved to 0
                        (byte) 0x2B // System Info Command
                };

                byte[] readSingleBlockCmd = new byte[]{(byte)0x00, // Flags Bits Reserved to 0
                        (byte) 0x23, // Read Single Block Command
                        (byte) 0x00,
                        (byte) 0x00
                };
                String tagData = "";
                tech.connect();
                byte[] sysInfo = tech.transceive(systemInfoCmd);
                // A reply whose first byte is not zero leaves tagData empty, so the call ends with
                // "Tag Read failed".
                if(sysInfo[0] != errorFlagsOk) {
                    // error flags set, nothing read
                } else {
                    byte memBlocks = (byte)(sysInfo[13] + 1);
                    // The last byte of the read command is copied from byte 12 of the system-info
                    // reply. A reply of 13 bytes or fewer throws ArrayIndexOutOfBoundsException,
                    // which is caught below.
                    readSingleBlockCmd[3] = sysInfo[12];
                    byte[]tagB = tech.transceive(readSingleBlockCmd);
                    if(tagB[0] == errorFlagsOk) {
                        // Drops the leading status byte and decodes the rest as ASCII; for
                        // example, a 5-byte reply yields a 4-character string.
                        byte[] payload = new byte[tagB.length - 1];
                        for (int i = 1; i < tagB.length; i++) {
                            payload[i - 1] = tagB[i];
                        }
                        tagData = new String(payload, "US-ASCII");
                    }
                }
                tech.close();
                if(tagData.equals(""))
                    return new AsyncTaskResult<String>(new IOException("Tag Read failed"));
                else
                    return new AsyncTaskResult<String>(tagData);
            } catch (ArrayIndexOutOfBoundsException e){
                return new AsyncTaskResult<String>(e);
            }
            catch (IOException e) {
                return new AsyncTaskResult<String>(e);
            }
        } else if(tagType == Ndef.class.getName()) {
            Ndef tech = Ndef.get(tag);
            try {
                tech.connect();
                String tagData = "";
                // Uses the message cached when the tag was discovered; nothing new is read from
                // the tag. An empty tag has none, and reads as no text.
                NdefMessage ndefMessage = tech.getCachedNdefMessage();
                for (NdefRecord record: ndefMessage == null ? new NdefRecord[0] : ndefMessage.getRecords()) {
                    // Only well-known Text records contribute, and their texts are joined with no
                    // separator.
                    if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(),
                            NdefRecord.RTD_TEXT)) {
                        byte[] payload = record.getPayload();
                        // Octal 0200 is 0x80, so bit 7 of the status byte selects UTF-16. The low
                        // six bits, masked with 0x3F, give the length of the language code that
                        // precedes the text.
                        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16"; // Get the Text Encoding
                        // Example: the payload 02 'e' 'n' 'H' 'i' has a language length of 2, so
                        // the text starts at offset 3 and runs 5 - 2 - 1 = 2 bytes, giving "Hi".
                        int languageCodeLength = payload[0] & 0x3F; // Get the Language Code length
                        // Get the Text
                        tagData += new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                    }
                }
                tech.close();
                if(tagData.equals(""))
                    return new AsyncTaskResult<String>(new IOException("Tag Read failed"));
                else
                    return new AsyncTaskResult<String>(tagData);
            } catch (IOException e) {
                return new AsyncTaskResult<String>(e);
            }
        } else if(tagType == MifareUltralight.class.getName()) {
            MifareUltralight tech = MifareUltralight.get(tag);
            try {
                // The type is read before connect and picks how many pages are walked.
                int type = tech.getType();
                int maxPage;
                tech.connect();
                String tagData = "";
                // Only the two known types get a page limit; any other type returns an error
                // before any page is read.
                if (type == MifareUltralight.TYPE_ULTRALIGHT)
                    maxPage = 16;
                else if (type == MifareUltralight.TYPE_ULTRALIGHT_C)
                    maxPage = 44;
                else
                    return new AsyncTaskResult<String>( new IOException("Mifare Ultralight Tag Type not supported"));

                // readPages returns 16 bytes (four pages) per call. With maxPage 16 the loop runs
                // 4 times, and iteration 0 (pages 0-3: serial number, lock and OTP bytes) is
                // skipped, so readPages gets 4, 8 and 12, and 48 bytes are appended as ASCII.
                for(int page = 0; page < maxPage / 4; page++) {
                    if(page > 0) {
                        // With maxPage 44 (Ultralight C) the loop runs 11 times and reads from
                        // pages 4, 8 and so on up to 40. That is 10 reads of 16 bytes, or 160
                        // characters.
                        byte[] mufPage = tech.readPages(page * 4);
                        tagData += new String(mufPage, "US-ASCII");
                    }
                }
                tech.close();
                if(tagData.equals(""))
                    return new AsyncTaskResult<String>(new IOException("Tag Read failed"));
                else
                    return new AsyncTaskResult<String>(tagData);
            } catch (IOException e) {
                return new AsyncTaskResult<String>(e);
            }
        } else if(tagType == MifareClassic.class.getName()) {
            MifareClassic tech = MifareClassic.get(tag);
            try {
                tech.connect();
                int sectorCount = tech.getSectorCount();
                String tagData = "";
                for(int sector = 0; sector < sectorCount; sector++) {
                    // A sector that refuses the default key A is skipped without error. If every
                    // sector refuses, tagData stays empty and the read fails.
                    if(tech.authenticateSectorWithKeyA(sector, MifareClassic.KEY_DEFAULT)) {
                        int block = tech.getBlockCountInSector(sector);
                        // The last block of each sector (the sector trailer) is never read, and
                        // block 0 is skipped below. Example: with 4 blocks per sector, sector 1
                        // reads blocks 4, 5 and 6; on a 4K tag sector 32 (16 blocks) starts at 128.
                        for (int n = 0; n < block -1; n++) {
                            int blockIndex = tech.sectorToBlock(sector) + n;
                            // This check excludes only block 0 of sector 0, because every later
                            // sector starts at a positive block index.
                            if (blockIndex > 0) {
                                byte[] mufBlock = tech.readBlock(blockIndex);
                                tagData += new String(mufBlock, "US-ASCII");
                            }
                        }
                    }
                }
                tech.close();
                if(tagData.equals(""))
                    return new AsyncTaskResult<String>(new IOException("Tag Read failed"));
                else
                    return new AsyncTaskResult<String>(tagData);
            } catch (IOException e) {
                return new AsyncTaskResult<String>(e);
            }
        } else
            return new AsyncTaskResult<String>(new IOException("Tag Type not supported"));
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<String> nfcReadDataTaskResult) {
        super.onPostExecute(nfcReadDataTaskResult);
        // Any error takes precedence over the result. With a null callback the outcome is dropped
        // silently.
        if (nfcReadDataTaskResult.getError() != null) {
            if (callback != null) {
                callback.onError(nfcReadDataTaskResult.getError());
            }
        } else {
            if (callback != null) {
                callback.onSuccess(nfcReadDataTaskResult.getResult());
            }
        }
    }

    /**
     * Receives the outcome on the UI thread: onSuccess gets non-empty text, and onError gets
     * either the caught exception or an IOException built by doInBackground.
     */
    public interface Callback {
        void onSuccess(String tagData);
        void onError(Exception e);
    }

}
