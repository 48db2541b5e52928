/*
 * Runs the loader window end to end. Each test starts it through main, while a background thread
 * answers its network dialog and a socket bound to UDP port 6454 catches what it sends. Select and
 * ClickStart act on the window on the event thread, and Receive with Body turn one datagram into
 * header checks plus record text. Close must run after every Open, because the next Open binds the
 * same port again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/************************************************************************************
 * Runs the real FSCLoader window from the copied test resources (see pom.xml), answers
 * "Choose Network" with the loopback entry and listens on UDP port 6454 itself.
 ************************************************************************************/
class FSCLoaderTest
{
    FSCLoader mLoader;
    DatagramSocket mListener;

    @BeforeEach
    void Open() throws Exception
    {
        // The socket is bound before main runs so that no packet sent at startup is lost.
        mListener = new DatagramSocket(6454);
        // The dialog may appear while main is still running, so it is answered from a separate
        // thread; as a daemon, a thread that is still polling cannot keep the JVM alive.
        Thread answer = new Thread(FSCLoaderTest::ChooseLoopback);
        answer.setDaemon(true);
        answer.start();
        FSCLoader.main(new String[0]);
        // Windows disposed by earlier tests still appear in getFrames but are no longer
        // displayable, so only the one just opened is picked.
        for (Frame frame : Frame.getFrames())
        {
            if (frame instanceof FSCLoader && frame.isDisplayable())
            {
                mLoader = (FSCLoader)frame;
            }
        }
    }

    @AfterEach
    void Close() throws Exception
    {
        // Disposing on the event thread and waiting ensures the next Open's frame search cannot
        // find this window.
        SwingUtilities.invokeAndWait(() -> mLoader.dispose());
        mListener.close();
    }

    // Selects the "(127.0.0.1)" entry and presses OK, never Cancel; with loopback alone no dialog comes.
    static void ChooseLoopback()
    {
        // Polls up to 100 times, 100 ms apart, so it gives up after about ten seconds when no
        // dialog appears.
        for (int tries = 0; tries < 100; tries++)
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isShowing() && "Choose Network".equals(((JDialog)window).getTitle()))
                {
                    // The components are changed on the event thread; the outer return ends the
                    // polling as soon as the dialog is found, before the click has run.
                    SwingUtilities.invokeLater(() ->
                    {
                        JComboBox<?> choice = Find(window, JComboBox.class, null);
                        // The list holds ten places; those past the addresses found are empty.
                        for (int i = 0; i < choice.getItemCount(); i++)
                        {
                            // String.valueOf turns a null item into the text "null", so empty
                            // places are simply skipped.
                            if (String.valueOf(choice.getItemAt(i)).contains("(127.0.0.1)"))
                            {
                                choice.setSelectedIndex(i);
                                Find(window, JButton.class, "OK").doClick();
                                return;
                            }
                        }
                    });
                    return;
                }
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /**
     * Searches depth first in component order and returns the first match, or null if nothing
     * matches anywhere below parent.
     */
    static <T> T Find(Container parent, Class<T> type, String text)
    {
        for (Component c : parent.getComponents())
        {
            // A null text accepts any instance of the type; otherwise the button text must match
            // exactly.
            if (type.isInstance(c) && (text == null || text.equals(((JButton)c).getText())))
            {
                return type.cast(c);
            }
            if (c instanceof Container)
            {
                T found = Find((Container)c, type, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    void Select(int index) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> mLoader.mFileChoice.setSelectedIndex(index));
    }

    void ClickStart() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> mLoader.mStartButton.doClick());
    }

    byte[] Receive() throws Exception
    {
        // 2048 bytes is more than the 22 header bytes plus the 1024-byte text limit, so no message
        // is cut short.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        mListener.receive(packet);
        // The copy is trimmed to the received length so that Body sees only the real body.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    // Checks the Art-Net header with its opcode, device type and version bytes, and returns the record text.
    static String Body(byte[] message, int opCode, int deviceType, byte[] version)
    {
        assertEquals("Art-Net\0", new String(message, 0, 8, StandardCharsets.US_ASCII));
        // The opcode is read low byte first, while the version and device type are read high byte
        // first; for example, bytes 0x02 then 0x01 give an opcode of 0x0102, which is 258.
        assertEquals(opCode, (message[8] & 0xFF) | (message[9] & 0xFF) << 8);
        assertEquals(14, (message[10] & 0xFF) << 8 | (message[11] & 0xFF));
        assertEquals(deviceType, (message[12] & 0xFF) << 8 | (message[13] & 0xFF));
        assertEquals(Arrays.toString(version), Arrays.toString(Arrays.copyOfRange(message, 14, 22)));
        // The body is everything after the 22-byte header, and it is empty for a header-only
        // message.
        return new String(message, 22, message.length - 22, StandardCharsets.US_ASCII);
    }

    @Test
    void StartsWithConfigurationAndLoopbackBroadcast() throws Exception
    {
        assertEquals("Follow Spot Controller Loader", mLoader.getTitle());
        assertEquals(JFrame.EXIT_ON_CLOSE, mLoader.getDefaultCloseOperation());
        assertEquals("127.0.255.255", FSCLoader.mBroadcastAddress);
        List<String> entries = List.of("3-Spot", "5-Dimmer", "3-Broken", "3-Missing");
        assertEquals(entries.size(), mLoader.mFileChoice.getItemCount());
        for (int i = 0; i < entries.size(); i++)
        {
            assertEquals(entries.get(i), mLoader.mFileChoice.getItemAt(i));
        }
        assertEquals(" Device:     Spot", mLoader.mDeviceTypeLabel.getText());
        assertEquals(" Version:   12/1/2026  14:30", mLoader.mVersionLabel.getText());

        // Without config.txt the window still opens, with no entries.
        Close();
        // Close runs first to free the port and the window; the finally block restores the file
        // even if Open fails, and the AfterEach method then closes this second window.
        Files.move(Path.of("config.txt"), Path.of("config.aside"));
        try
        {
            Open();
        }
        finally
        {
            Files.move(Path.of("config.aside"), Path.of("config.txt"));
        }
        assertTrue(mLoader.isShowing());
        assertEquals(0, mLoader.mFileChoice.getItemCount());
    }

    @Test
    void SelectingEntriesValidatesTheirFiles() throws Exception
    {
        Select(1);
        assertEquals(" Device:     Dimmer", mLoader.mDeviceTypeLabel.getText());
        assertEquals(" Version:   6/15/2025  9:5", mLoader.mVersionLabel.getText());

        // The 500 ms timeout turns "nothing was sent" into the SocketTimeoutException that
        // assertThrows expects for entries 2 and 3.
        mListener.setSoTimeout(500);
        for (int index = 2; index <= 3; index++)
        {
            Select(index);
            ClickStart();
            assertThrows(SocketTimeoutException.class, this::Receive);
        }
        assertEquals("", mLoader.mLog.getText());
    }

    @Test
    void DownloadSendsResetThenEveryRecordInBlocks() throws Exception
    {
        // These are the version bytes expected in every header while the first entry, Spot, is
        // selected.
        byte[] version = { 1, 0, 0, 26, 12, 1, 14, 30 };
        List<String> records = Files.readAllLines(Path.of("Spot.srec"));
        mListener.setSoTimeout(5000);
        ClickStart();

        // The first message has the opcode 2586 and an empty body, and is sent before any record
        // text.
        assertEquals("", Body(Receive(), 2586, 3, version));
        StringBuilder text = new StringBuilder();
        int blocks = 0;
        String block = "";
        // Blocks keep coming until one holds the S7 record; joined together, they must equal the
        // file's lines with the line breaks removed.
        while (!block.contains("S7"))
        {
            block = Body(Receive(), 2842, 3, version);
            assertTrue(block.length() < 1024);
            text.append(block);
            blocks++;
        }
        assertEquals(String.join("", records), text.toString());
        // At least two blocks shows that the record text really was split.
        assertTrue(blocks >= 2);

        // The last block's log line is written in the same event that sent it.
        SwingUtilities.invokeAndWait(() -> { });
        // The first and third lines are checked with endsWith, so any text in front of them is
        // allowed.
        String[] log = mLoader.mLog.getText().split("\n");
        assertTrue(log[0].endsWith(": Initiate Download - Spot"), log[0]);
        assertEquals("Device resetting, load will commence in 0 seconds...", log[1]);
        assertTrue(log[2].endsWith(": Download Complete - " + blocks + " blocks"), log[2]);
    }
}
