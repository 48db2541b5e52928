/*
 * Swing loader that lists device entries from config.txt, checks the chosen entry's record file
 * and sends that file over UDP to port 6454. The user picks an entry in the combo box, which runs
 * ValidateFile to read a version and device type from the file's second record and set mFileValid.
 * Start Download sends a reset message at once, then arms mStartTimer for the entry's delay, after
 * which SendNextBlock streams the file in blocks. Each block re-arms mBlockTimer for 50 ms until
 * an S7 record goes out. mReader, mDloadCount and the copied device type and version are the state
 * that links StartDownload to the timer-driven SendNextBlock calls, and the static Send uses
 * mBroadcastAddress, which CreateSocket chooses.
 */
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class FSCLoader extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 5284487522067522240L;

	/**
	 * Capacity of the per-entry arrays below, so config.txt can describe at most this many
	 * entries.
	 */
	static final int kMaxFiles = 20;
    /**
     * Number of config entries parsed so far, and also the next free index in the parallel arrays.
     */
    int mFileCount;
    /**
     * Parallel arrays: index i holds the type, name, record file and start delay in seconds of
     * config entry i, which is also combo item i.
     */
    short mDevType[] = new short[kMaxFiles];
    String mDevName[] = new String[kMaxFiles];
    String mFileName[] = new String[kMaxFiles];
    short mStartDelay[] = new short[kMaxFiles];
    /**
     * Combo labels built as type-name, for example "3-Spot" for type 3 and name Spot.
     */
    String mFileChoices[];
    JComboBox mFileChoice;
    JButton mStartButton;
    JLabel mDeviceTypeLabel;
    JLabel mVersionLabel;
    JTextArea mLog;
    File mDownloadFile;
    BufferedReader mReader;
    boolean mFileValid;
    FileInputStream mInput;
    short mDeviceType;
    /**
     * Eight bytes taken from the second record of the last file ValidateFile read; they are
     * overwritten on every validation, even one that fails the marker check.
     */
    protected byte mVersion[] = new byte[8];
    
    /**
     * Static so the static Send can use it; the constructor replaces the unbound socket from
     * CreateSocket with a bound one.
     */
    public static DatagramSocket mSocket;
    
    Timer mStartTimer;
    Timer mBlockTimer;
    
    /**
     * Milliseconds between blocks; mStartTimer is created with it, but StartDownload replaces its
     * initial delay with the entry's start delay.
     */
    static final int kBlockDelay = 50;
    int mDloadCount;
    short mDloadDeviceType;
    /**
     * Snapshot of mVersion taken when a download starts, used for every block of that download.
     */
    byte mDloadVersion[];
    
    private final static String newline = "\n";
    
    /**
     * Destination for Send, read again on each send; it stays all-ones unless CreateSocket finds
     * an IPv4 interface.
     */
    public static String mBroadcastAddress = "255.255.255.255";

    
    public FSCLoader()
    {
        super("Follow Spot Controller Loader");
        
        mFileValid = false;
        
        // The labels must exist before GetConfiguration, because it calls ValidateFile(0), which
        // writes to them.
        mDeviceTypeLabel = new JLabel(" Device:");
        mVersionLabel = new JLabel(" Version:");
        
        // Read the configuation file
        GetConfiguration();
        
        // Combo box has all the file names
        mFileChoice = new JComboBox(mFileChoices);
        // Each selection change reaches actionPerformed, which validates the newly selected file.
        mFileChoice.addActionListener(this);

        // The Start Download button
        mStartButton = new JButton("Start Download");
        mStartButton.addActionListener(this);
        
        // Dropdown menu panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(mFileChoice);
        buttonPanel.add(mStartButton);
        
        // Device/Version info panel
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridLayout(0,1));
        infoPanel.add(mDeviceTypeLabel);
        infoPanel.add(mVersionLabel);
        
        // Loader Version Label panel
        JLabel loaderVersionLabel = new JLabel("Loader v1.0 ");
        JPanel versionPanel = new JPanel();
        versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.X_AXIS));
		versionPanel.add(Box.createHorizontalGlue());
        versionPanel.add(loaderVersionLabel);
        
        // Middle panel - contains info and loader version
        JPanel middlePanel = new JPanel();
        middlePanel.setLayout(new GridLayout(1,0));
        middlePanel.add(infoPanel);
        middlePanel.add(versionPanel);
        
        // Scroll panel
        mLog = new JTextArea(10, 40);
        mLog.setMargin(new Insets(5,5,5,5));
        mLog.setEditable(false);
        JScrollPane logScrollPane = new JScrollPane(mLog);

		// Main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(buttonPanel);
        mainPanel.add(middlePanel);
        mainPanel.add(logScrollPane);
        
        getContentPane().add(mainPanel);
        // The frame is shown before CreateSocket, whose interface dialog uses this frame as its
        // parent.
        pack();
        setVisible(true);
        
        // Create socket
        CreateSocket();
        try
		{
			// This closes the unbound socket made in CreateSocket and replaces it with one bound to
			// an ephemeral port, so Send has a usable socket.
			if (mSocket != null)
			{
				mSocket.close();
			}
			mSocket = new DatagramSocket();
		}
		catch (SocketException e)
		{
			System.out.println("Constructor: socket exception");
		}
        
        // Both timers report to this object, and actionPerformed tells them apart by event source.
        mStartTimer = new Timer(kBlockDelay, this);
        mBlockTimer = new Timer(kBlockDelay, this);
        
        mStartTimer.stop();
        mBlockTimer.stop();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    
    /**
     * Chooses the broadcast address from the available network interfaces
     * and creates a socket to use.
     */
    private void CreateSocket()
    {
		try
		{
	        // Interface labels and addresses are kept at the same index, so the chosen label can
	        // be mapped back to its address.
	        String netList[] = new String[10];
	        InetAddress netAddr[] = new InetAddress[10];

	        int count = 0;
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netIf : Collections.list(nets))
			{
				Enumeration<InetAddress> nadr = netIf.getInetAddresses();
				for (InetAddress addr : Collections.list(nadr))
				{
					String sAddr = addr.toString();
					// Only addresses whose text contains a dot are kept, which keeps IPv4
					// addresses and drops IPv6 ones, whose text uses colons.
					if (sAddr.contains("."))
					{
						// substring(1) drops the leading slash that InetAddress.toString puts
						// before the literal address.
						netList[count] = netIf.getDisplayName() + ":  (" + sAddr.substring(1) + ")";
						netAddr[count] = addr;
						count++;
					}
				}
			}
			
			if (count > 1)
			{
				String s = (String)JOptionPane.showInputDialog(
			                    this,
			                    "Please select a network interface:",
			                    "Choose Network",
			                    JOptionPane.PLAIN_MESSAGE,
			                    null,
			                    netList,
			                    netList[0]);
				// Fallback if the dialog is cancelled or nothing matches; replacing its last two
				// octets with 255 leaves it unchanged.
				InetAddress a = InetAddress.getByName("255.255.255.255");
				
				if (s != null)
				{
					for (int i = 0; i < count; i++)
					{
						if (s.equals(netList[i]))
						{
							a = netAddr[i];
							break;
						}
					}
				}
				
				// Broadcast to the x.y.255.255 subnet of the chosen interface
				byte[] aRaw = a.getAddress();
				aRaw[2] = (byte)255;
				aRaw[3] = (byte)255;
				a = InetAddress.getByAddress(aRaw);
				mBroadcastAddress = a.toString().substring(1);
			}
			else if (count == 1)
			{
				// With a single IPv4 address no dialog is shown, and the address gets the same
				// x.y.255.255 treatment.
				byte[] aRaw = netAddr[0].getAddress();
				aRaw[2] = (byte)255;
				aRaw[3] = (byte)255;
				netAddr[0] = InetAddress.getByAddress(aRaw);
				mBroadcastAddress = netAddr[0].toString().substring(1);
			}
			else
			{
				mBroadcastAddress = "255.255.255.255";
			}
			
			System.out.println("Selected: " + mBroadcastAddress);
			
			// Passing null gives an unbound socket; the constructor closes it and opens a bound
			// one.
			mSocket = new DatagramSocket(null);
		}
		catch (SocketException e)
		{
			System.out.println("CreateSocket: socket exception");
		} 
		catch (UnknownHostException e)
		{
			System.out.println("CreateSocket: unknown host exception");
		}
    }
    
    /************************************************************************************
     ************************************************************************************
     * METHOD: Read configuration file	
     ************************************************************************************
     ***********************************************************************************/
    void GetConfiguration()
    {
        // Relative path, so the file is looked up in the working directory.
        File configFile = new File("config.txt");
        BufferedReader in;
        String configLine;
        StringTokenizer st;
        
        try
        {
            in = new BufferedReader(new FileReader(configFile));
        } 
        catch (FileNotFoundException e)
        {
            System.out.println("**GetConfiguration - can't open config file!");
            // An empty choice list gives an empty combo box, and the early return skips
            // ValidateFile, so mFileValid stays false.
            mFileChoices = new String[0];
            return;
        }
        
        try
        {
            while ((configLine = in.readLine()) != null)
            {
                if (configLine.length() > 0)
                {
                    // Blank lines and lines starting with # are skipped.
                    if (configLine.charAt(0) != '#')
                    {
                        // A line must hold four whitespace-separated tokens: a numeric type, a
                        // name, a file name and a start delay in seconds, for example "3 Spot
                        // load.txt 5".
                        st = new StringTokenizer(configLine);
                        mDevType[mFileCount] = (short)Integer.valueOf(st.nextToken()).intValue();
                        mDevName[mFileCount] = st.nextToken();
                        mFileName[mFileCount] = st.nextToken();
                        mStartDelay[mFileCount] = (short)Integer.valueOf(st.nextToken()).intValue();
                        mFileCount++;
                    }
                }
            }
            in.close();
        } 
        catch (IOException e)
        {
            System.out.println("**GetConfiguration - i/o exception");
        }
        
        mFileChoices = new String[mFileCount];
        for (int i = 0; i < mFileCount; i++)
        {
        	mFileChoices[i] = mDevType[i] + "-" + mDevName[i];
        }
        
        // The first entry is validated up front so the labels and mFileValid match the initially
        // selected combo item; with no entries there is no file and nothing is valid.
        ValidateFile(0);
    }
    
    /************************************************************************************
     ************************************************************************************
     * METHOD: Actions	
     ************************************************************************************
     ***********************************************************************************/
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == mFileChoice)
        {
            ValidateFile(mFileChoice.getSelectedIndex());
        }
        else if (e.getSource() == mStartButton)
        {
            // The button does nothing unless the last validation accepted the file.
            if (mFileValid)
            {
                StartDownload();
            }
        }
        else if (e.getSource() == mStartTimer)
        {
            // Swing timers repeat by default, so each one is stopped on firing and only restarted
            // on purpose.
            mStartTimer.stop();
            SendNextBlock();
        }
        else if (e.getSource() == mBlockTimer)
        {
            mBlockTimer.stop();
            SendNextBlock();
        }
    }
    
    /************************************************************************************
     ************************************************************************************
     * METHOD: ValidateFile	
     ************************************************************************************
     ***********************************************************************************/
    void ValidateFile(int iIndex)
    {
        String record;
        String valid;
        
        // Cleared first, so any exit before the marker check leaves the entry unusable for
        // download.
        mFileValid = false;
        try (BufferedReader in = new BufferedReader(new FileReader(mFileName[iIndex])))
        {
            record = in.readLine();
            System.out.println(record);
            
            // The second line must be an S3 record; in S3 records the first 12 characters are
            // "S3", the byte count and the four-byte address, so data starts at index 12.
            record = in.readLine();
            if (record.startsWith("S3"))
            {
                // Data characters 12 to 27 are parsed as eight hex byte pairs into mVersion.
                mVersion[0] = (byte)Integer.valueOf(record.substring(12, 14), 16).intValue();
                mVersion[1] = (byte)Integer.valueOf(record.substring(14, 16), 16).intValue();
                mVersion[2] = (byte)Integer.valueOf(record.substring(16, 18), 16).intValue();
                mVersion[3] = (byte)Integer.valueOf(record.substring(18, 20), 16).intValue();
                mVersion[4] = (byte)Integer.valueOf(record.substring(20, 22), 16).intValue();
                mVersion[5] = (byte)Integer.valueOf(record.substring(22, 24), 16).intValue();
                mVersion[6] = (byte)Integer.valueOf(record.substring(24, 26), 16).intValue();
                mVersion[7] = (byte)Integer.valueOf(record.substring(26, 28), 16).intValue();

                // The four characters after the version bytes must equal ABCD for the file to be
                // accepted.
                valid = record.substring(28, 32);
                if (valid.equals("ABCD"))
                {
                    // Shown as byte4/byte5/(2000+byte3) byte6:byte7, using the bytes as signed
                    // values.
                    mVersionLabel.setText(" Version:   " + mVersion[4] + "/" + mVersion[5] + "/" + (2000 + mVersion[3]) + "  " + mVersion[6] + ":" + mVersion[7]);
                    // Characters 32 to 35 are read as hex, so "0012" gives device type 18.
                    mDeviceType = (short)Integer.valueOf(record.substring(32, 36), 16).intValue();
                    mDeviceTypeLabel.setText(" Device:     " + mDevName[iIndex]);
                    mFileValid = true;
                }
                else
                {
                    System.out.println("**Not a valid module**\n");
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println("IO exception");
        }
    }
    
    /************************************************************************************
     ************************************************************************************
     * METHOD: StartDownload	
     ************************************************************************************
     ***********************************************************************************/
    void StartDownload()
    {
        ArtnetMessage msg;
        // mDeviceType and mVersion were set by ValidateFile for this same index, because every
        // selection change validates it.
        int index = mFileChoice.getSelectedIndex();
		Date today = new Date();
		// Short US time, for example "3:45 PM", used as the log timestamp.
		DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en", "US"));
        mLog.append(formatter.format(today) + ": Initiate Download - " + mDevName[index] + newline);
        mLog.append("Device resetting, load will commence in " + mStartDelay[index] + " seconds..." + newline);
        // Reset request to the device
        msg = new ArtnetMessage((short)2586, mDeviceType, mVersion);
        // The reset request goes out at once; blocks follow only after the start delay.
        Send(msg.mBuffer, msg.mSize);
        // The blocks keep this device type and version, whatever entry is selected later.
        mDloadDeviceType = mDeviceType;
        mDloadVersion = mVersion.clone();
        
        // A download still running is stopped and its file closed before this one begins.
        mBlockTimer.stop();
        try
        {
            if (mReader != null)
            {
                mReader.close();
            }
            mReader = new BufferedReader(new FileReader(mFileName[index]));
            mDloadCount = 0;
        }
        catch (IOException e)
        {
            System.err.println("StartDownload: IO exception");
        }
        
        // The delay is in seconds, so 5 becomes 5000 ms; restart also cancels a start that was
        // still pending.
        mStartTimer.setInitialDelay(mStartDelay[index] * 1000);
        mStartTimer.restart();
    }

    /************************************************************************************
     ************************************************************************************
     * METHOD: Timer message	
     ************************************************************************************
     ***********************************************************************************/
    void SendNextBlock()
    {
        String record;
        boolean done = false;
        boolean full;
        ArtnetMessage msg;
        int recLength;
        int length;
        
        // Download record block
        msg = new ArtnetMessage((short)2842, mDloadDeviceType, mDloadVersion);
        try
        {
            length = 0;
            // Counted per block sent, including the last one that holds the S7 record, and
            // reported in the completion log.
            mDloadCount++;
            full = false;
            while (!done && !full)
            {
                // The mark lets a record that does not fit be read again as the first record of
                // the next block.
                mReader.mark(256);
                record = mReader.readLine();
                if (record == null)
                {
                    // The file ended without an S7 record, so the download stops unfinished.
                    mLog.append("Download Failed - no S7 record" + newline);
                    mReader.close();
                    return;
                }
                recLength = record.length();
                // Record lengths exclude line endings, and the running total must stay strictly
                // below kMaxText; a record that would reach it ends the block.
                if ((length + recLength) < ArtnetMessage.kMaxText)
                {
                    length += recLength;
                    msg.Add(record);
                    // An S7 record is still added to the current block and ends the download after
                    // this send.
                    if (record.startsWith("S7"))
                    {
                        done = true;
                    }
                }
                else
                {
                    full = true;
                    mReader.reset();
                }
            }
            Send(msg.mBuffer, msg.mSize);
        }
        catch (IOException e)
        {
            System.err.println("SendNextBlock:  IO exception");
        }
        
        if (!done)
        {
            // Another block follows kBlockDelay ms later, through actionPerformed.
            mBlockTimer.restart();
        }
        else
        {
    		Date today = new Date();
    		DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en", "US"));
            mLog.append(formatter.format(today) + ": Download Complete - " + mDloadCount + " blocks" + newline);
            try
            {
                // The reader is closed once the S7 block is sent; the next StartDownload opens a
                // new one.
                mReader.close();
            }
            catch (IOException e)
            {
                System.err.println("SendNextBlock: error closing file");
            }
        }
    }

    /************************************************************************************
     * METHOD: Send message over Artnet interface	
     ************************************************************************************/
    public static void Send(byte[] iMsg, int iSize)
    {
    	try
		{
			// The destination text is resolved on every call, so a changed mBroadcastAddress takes
			// effect on the next send.
			DatagramPacket packet = new DatagramPacket(iMsg, iSize, InetAddress.getByName(mBroadcastAddress), 6454);
			mSocket.send(packet);
		}
		catch (UnknownHostException e)
		{
			System.out.println("Send: unknown host");
		}
		catch (IOException e)
		{
			System.out.println("Send: i/o exception");
		}
    }
    
    /************************************************************************************
     ************************************************************************************
     * METHOD: main
     ************************************************************************************
     ***********************************************************************************/
    public static void main(String[] args)
    {
        // The constructor builds and shows the window, reads the configuration and sets up the
        // socket; the timers then drive the rest from Swing events.
        new FSCLoader();
        }
}
