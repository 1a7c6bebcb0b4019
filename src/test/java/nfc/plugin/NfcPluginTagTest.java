/*
 * Sends text lines through a Host and compares each tag command's answer with the text expected.
 * JUnit builds a new instance for every test, and so a new Host and a new tag, so block memory,
 * config and passwords never carry from one test to the next.
 */
package nfc.plugin;

import static org.junit.Assert.assertEquals;

import nfc.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's tag jobs, through the channel as the example joins the plugin, on the tag stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NfcPluginTagTest {
    private static final String UID = "E002000012345678";
    private final Host host = new Host();

    /**
     * Every test that reads or writes the tag needs this first: deliver the tag, then connect,
     * which answers null.
     */
    private void connectTag() throws Exception {
        host.run("tag " + UID);
        assertEquals("null", host.run("connect"));
    }

    @Test
    public void nfcVTagIsDiscovered() throws Exception {
        // The expected values are the ones Iso15693Tag sets: DSFID 1, response flags 0, a
        // transceive limit of 253, and NfcV alone because the line names no technology.
        assertEquals("event onTagDiscovery {\"id\":\"4AIAABI0Vng=\",\"dsfId\":1,\"responseFlags\":0,"
                        + "\"maxTransceiveLength\":253,\"techList\":[\"android.nfc.tech.NfcV\"],"
                        + "\"manufacturerName\":\"STMicroelectronics\"}",
                host.run("tag " + UID));
    }

    @Test
    public void commandsWithoutAnNfcVTagAnswerParameterError() throws Exception {
        // Connect answers null even with no tag, and block commands then fail with parameter
        // error. Delivering the same UID as NfcA alone sends no event, and later commands fail the
        // same way.
        assertEquals("null", host.run("connect"));
        assertEquals("error readSingleBlock: readSingleBlock: parameter error",
                host.run("readSingleBlock {\"block_address\":0}"));
        connectTag();
        assertEquals("", host.run("tag " + UID + " NfcA"));
        assertEquals("error writeConfig: writeConfig: parameter error",
                host.run("writeConfig {\"config_id\":1,\"config_value\":2}"));
    }

    @Test
    public void blocksReadBackWhatWasWritten() throws Exception {
        connectTag();
        assertEquals("true", host.run("writeSingleBlock {\"block_address\":3,\"data\":\"AQIDBA==\"}"));
        assertEquals("01020304", host.run("readSingleBlock {\"block_address\":3}"));
        // Blocks 4 and 5 take the 8 bytes, so reading 3 blocks from 3 gives block 3's 01020304
        // followed by those 8 bytes, 12 bytes in all.
        assertEquals("true", host.run("writeMultipleBlocks {\"block_address\":4,\"nbr_of_blocks\":2,\"data\":\"ESIzRFVmd4g=\"}"));
        assertEquals("010203041122334455667788", host.run("readMultipleBlocks {\"block_address\":3,\"nbr_of_blocks\":3}"));
        assertEquals("true", host.run("writeMemory {\"block_address\":10,\"data\":\"3q2+7w==\"}"));
        assertEquals("DEADBEEF", host.run("readMemory {\"block_address\":10}"));
    }

    @Test
    public void blockArgumentsOutOfRangeAnswerBadParameter() throws Exception {
        connectTag();
        // A block count of 0 and an address of 256, one past what a single byte holds, are
        // expected to fail with BAD_PARAMETER quoting the argument text.
        assertEquals("error readMultipleBlocks: readMultipleBlocks: BAD_PARAMETER, arguments: "
                + "{\"block_address\":3,\"nbr_of_blocks\":0}", host.run("readMultipleBlocks {\"block_address\":3,\"nbr_of_blocks\":0}"));
        assertEquals("error readMemory: readMemory: BAD_PARAMETER, arguments: {\"block_address\":256}",
                host.run("readMemory {\"block_address\":256}"));
    }

    @Test
    public void blocksTheTagLacksFailTheWrite() throws Exception {
        connectTag();
        // The tag has blocks 0 to 63, so 2 blocks from 63 would need block 64. The multiple write
        // answers an error, while the single write at 64 answers false.
        assertEquals("error writeMultipleBlocks: the specified block is not available",
                host.run("writeMultipleBlocks {\"block_address\":63,\"nbr_of_blocks\":2,\"data\":\"AQIDBAUGBwg=\"}"));
        assertEquals("false", host.run("writeSingleBlock {\"block_address\":64,\"data\":\"AQIDBA==\"}"));
    }

    @Test
    public void configAndRegistersReadBack() throws Exception {
        connectTag();
        assertEquals("true", host.run("writeConfig {\"config_id\":5,\"config_value\":7}"));
        assertEquals("7", host.run("readConfig {\"config_id\":5}"));
        assertEquals("true", host.run("writeRegisterValue {\"address\":9,\"value\":3}"));
        assertEquals("3", host.run("readRegisterValue {\"address\":9}"));
    }

    @Test
    public void passwordsAreChecked() throws Exception {
        connectTag();
        assertEquals("true", host.run("writePwd {\"pwd_num\":1,\"pwd\":\"AQIDBAUGBwg=\"}"));
        assertEquals("true", host.run("presentPwd {\"pwd_num\":1,\"pwd\":\"AQIDBAUGBwg=\"}"));
        assertEquals("false", host.run("presentPwd {\"pwd_num\":1,\"pwd\":\"AAAAAAAAAAA=\"}"));
        // The tag holds only password numbers 0 to 3, so number 9 is expected to give this error.
        assertEquals("error presentPwd: presentPwd: the password number is incorrect",
                host.run("presentPwd {\"pwd_num\":9,\"pwd\":\"AQIDBAUGBwg=\"}"));
        assertEquals("true", host.run("pwdAuth {\"pwd\":\"AAAAAA==\"}"));
        assertEquals("false", host.run("pwdAuth {\"pwd\":\"AQIDBA==\"}"));
    }
}
