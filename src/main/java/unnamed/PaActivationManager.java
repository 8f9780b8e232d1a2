package unnamed;

import com.norbelio.pas.test.TestPAServerMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public final class PaActivationManager implements MessageListener, Runnable, CommandListener
{
    private Display display = null;
    private MIDlet midlet = null;
    public String[] configLines;
    public String[][] menuTable;
    public boolean isValid;
    public String imei = "";
    private String serviceId = "";
    private String price = "";
    private String encodedInfo = "";
    private String smsAddress = "";
    public String resultText;
    private int productPrice = 0;
    private int resendAttempts = 0;
    private int totalMessages = 0;
    private int noOfSentSMS = 0;
    private int outstandingFee = 0;
    private int paidFee = 0;
    private String hotline = "";
    private boolean pushRegistered = false;
    public static boolean loggingEnabled = true;
    private static final int[] recordIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    private static int successCount = 0;
    private long timeStamp = 0;
    public boolean pushMode = false;
    private boolean inProgress = false;
    private String pushConnections[];
    private Vector connections = new Vector();
    private BinaryMessage binaryMessage;
    private TextMessage textMessage;
    public String lastMessage = "this is a test";
    private int pasStatus;
    private int receivedMessageCount;
    public int transportMode;
    private static boolean isRunThru = false;
    private static boolean firstTimeRunning = false;
    private static TextField inputField = null;
    private static ChoiceGroup choiceGroup = null;
    private static String inputValue= "";
    private static String[][] listItems = null;
    public static boolean smsSending = false;
    private static String nokiaImei = "";
    private static String selectedOption = "";
    private static String activatedMarker = "ACTIVATED";
    private String okLabel;
    private String cancelLabel;
    private String helpLabel;
    private String moreLabel;
    private String detailsLabel;
    private String backLabel;
    private String nextLabel;
    private String closeLabel;
    private String restartLabel;
    private String[] tncMenu;
    private String[] activatedMenu;
    private String[] warrantyMenu;
    private String[] helpMenu;
    private String[] activateProblemMenu;
    private String[] notReceiveMenu;
    private String[] productMenu;
    private String[] sendSmsProblemMenu;
    private String[] productStatusMenu;
    private String[] mainMenu;
    private String[] inProgressMenu;
    private String[] activationFailMenu;
    private String[] onceTncMenu;
    private String[] retryMenu;
    private String[] retryPromptMenu;
    private String[] doNotCloseMenu;
    private String[] retryActivationMenu;
    private String[] holdHangUpMenu;
    private String[] activationCodeMenu;
    private String[] pointCardMenu;
    private String[] activationRetryMenu;
    private String[] restartMenu;
    private String[] inputPointCardMenu;
    private String[] restartPromptMenu;
    private static final String RECORD_STORE_NAME = "PARECORD";
    public static ByteArrayOutputStream resourceBuffer = new ByteArrayOutputStream();
    
    private static final byte base64Alphabet[] = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G',
        'H', 'I', 'J', 'K', 'L', 'M', 'N',
        'O', 'P', 'Q', 'R', 'S', 'T', 'U',
        'V', 'W', 'X', 'Y', 'Z', 'a', 'b',
        'c', 'd', 'e', 'f', 'g', 'h', 'i',
        'j', 'k', 'l', 'm', 'n', 'o', 'p',
        'q', 'r', 's', 't', 'u', 'v', 'w',
        'x', 'y', 'z', '0', '1', '2', '3',
        '4', '5', '6', '7', '8', '9', '.', '/'
    };
    
    private static byte base64DecodeTable[] = null;
    private BufferedBlockCipher cipher = null;
    private static final String DASH = "-";
    private static final String AMS_CONNECTION_PUSH = "PUSH";
    private static final String AMS_CONNECTION_NOPUSH = "NOPUSH";
    private static final String KEY_PRODUCTNAME = "%productName%";
    private static final String KEY_PRODUCT_PRICE = "%productPrice%";
    private static final String KEY_PRODUCT_HOTLINE = "%hotline%";
    private static final String LF = "\\n";
    public boolean canExit = true;
    private static HttpConnection httpConnection = null;
    private int refreshTime = 10000;
    public static final int TRANSPORT_HTTP = 100;
    private static final int TRANSPORT_SMS = 101;
    private final String[][] mHeader = {
        {"User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0"},
        {"Content-Language", "en-US"},
        {"Accept", "text/xml"},
        {"Connection", "close"},
        {"Content-Type", "appllication/x-www-form-urlencoded"},
        {"Content-Length", ""},
        {"Get Method", "GET"}
    };
    private Timer resendTimer;
    private TimerTask resendTask;
    private Command backCommand;
    private Command okCommand;
    private Command closeCommand;
    private Command nextCommand;
    private Command retryCommand;
    private Command restartCommand;
    private String currentMenu;
    public Object lock = new Object();
    private static boolean[] selectedFlags = null;
    public Displayable parentMenu = null;
    
    // keypressed test support
    private int[] keyMap = new int[16];
    private int[] pressedKeys = new int[20];
    private int[] magicCode = new int[20];
    private int pressedKeyCount = 0;
    private boolean magicCodeValid = false;
    private boolean magicCodeLoaded = false;
    private int magicCodeLength = 0;

    private static final char charTables[][] =
    {
        {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'K'},
        {'V', 's', 'e', 'Q', 'E', 'F', 'G', 'z', 'b', 'K'},
        {'g', 'B', 'P', 'D', 'p', 'F', 'G', 'H', 'l', 'K'},
        {'A', 'Q', 'C', 'P', 'l', 'c', 'G', 'p', 'I', 'z'},
        {'A', 'l', 'C', 'D', 'F', 'E', 'G', 'h', 'q', 'z'},
        {'A', 'a', 'C', 'G', 'E', 'F', 'D', 'g', 'q', 'K'},
        {'A', 'B', 'C', 'D', 'L', 'F', 'G', 'q', 'I', 'w'},
        {'Q', 's', 'o', 'D', 'e', 'F', 'G', 'C', 'q', 'K'},
        {'B', 'A', 'G', 'D', 'E', 'f', 'C', 'P', 'n', 'm'},
        {'k', 'K', 'C', 'D', 'Q', 'F', 'G', 'a', 'j', 'x'}
    };

    private static final int I1 = 10;
    private static final int MILLIS_PER_SECOND = 1000;
    private static boolean smsInProgress = false;

    public PaActivationManager()
    {
        this(TRANSPORT_SMS);
    }

    public PaActivationManager(int transportMode)
    {
        this.transportMode = transportMode;
    }

    private int readPasStatus()
    {
        int tStatus = 8001;
        String str1 = decodeUtf8(readRecord(8));
        try
        {
            tStatus = Integer.parseInt(str1);
        }
        catch (NumberFormatException e)
        {
            log("pasClientStatus" + e.getMessage());
        }
        pasStatus = tStatus;
        log("pasStatus:" + pasStatus);
        return tStatus;
    }

    private int writePasStatus(int paStatus)
    {
        log("pasStatus:" + pasStatus);
        writeIntRecord(paStatus, 8);
        return readPasStatus();
    }

    private int readSentSmsCount()
    {
        int tNoOfSentSms = 0;
        String str = decodeUtf8(readRecord(2));
        log("numberOfSentSMS:" + str);
        tNoOfSentSms = Integer.parseInt(str);
        noOfSentSMS = tNoOfSentSms;
        return tNoOfSentSms;
    }

    private int writeSentSmsCount(int noOfSentSMS)
    {
        writeIntRecord(noOfSentSMS, 2);
        return readSentSmsCount();
    }

    private int readTotalMessages()
    {
        int noOfMessages = 0;
        String str = decodeUtf8(readRecord(3));
        log("totalNoOfMessage:" + str);
        try
        {
            noOfMessages = Integer.parseInt(str);
        }
        catch (NumberFormatException ex)
        {
            noOfMessages = 0;
            log("totalNoOfMessage error:" + ex.getMessage());
        }
        totalMessages = noOfMessages;
        return noOfMessages;
    }

    private int writeTotalMessages(int totalMessages)
    {
        writeIntRecord(totalMessages, 3);
        return readTotalMessages();
    }

    private int readPaidFee()
    {
        int fee = 0;
        String str = decodeUtf8(readRecord(4));
        log ("paidFee:" + str);
        try
        {
            fee = Integer.parseInt(str);
        }
        catch (NumberFormatException ex)
        {
            fee = 0;
            log ("paidFee error:" + ex.getMessage());
        }
        paidFee = fee;
        return fee;
    }

    private int writePaidFee(int outstandingFee)
    {
        writeIntRecord(outstandingFee, 4);
        return readPaidFee();
    }

    private int readReceivedCount()
    {
        int count = 0;
        String str = decodeUtf8(readRecord(5));
        log ("numberOfReceivedMessage:" + str);
        try
        {
            count = Integer.parseInt(str);
        }
        catch (NumberFormatException ex)
        {
            count = 0;
            log ("numberOfReceivedMessage error:" + ex.getMessage());
        }
        receivedMessageCount = count;
        return count;
    }

    private int writeReceivedCount(int num)
    {
        writeIntRecord(num, 5);
        return readReceivedCount();
    }
    
    private long readTimeStamp()
    {
        long time = 0;
        String timeStamp = decodeUtf8(readRecord(6));
        log("paTimeStamp:" + timeStamp);
        try
        {
            time = Long.parseLong(timeStamp);
        }
        catch (NumberFormatException ex)
        {
            time = 0;
            log("paTimeStamp error:" + ex.getMessage());
        }
        this.timeStamp = time;
        return time;
    }

    private long writeTimeStamp(long timeStamp)
    {
        writeStringRecord(Long.toString(timeStamp), 6);
        return readTimeStamp();
    }
 
	private int readFirstTimeSeal()
    {
        int firstTimeSeal = 0;
        String str = decodeUtf8(readRecord(11));
        log("firstTimeSeal:" + str);
        try
        {
            firstTimeSeal = Integer.parseInt(str);
        }
        catch (NumberFormatException ex)
        {
            firstTimeSeal = 0;
            log("paTimeStamp error:" + ex.getMessage());
        }
        this.timeStamp = firstTimeSeal;
        return firstTimeSeal;
    }

    private int writeFirstTimeSeal(int seal)
    {
        writeStringRecord(Long.toString(seal), 11);
        return readFirstTimeSeal();
    }
    
    private boolean writeFirstTimeFlag(boolean value)
    {
        if(value)
        {
        	writeStringRecord(Integer.toString(1001), 9);
        }
        else
        {
        	writeStringRecord(Integer.toString(1000), 9);        	
        }
        return readFirstTimeRunning();
    }
    
    private boolean readFirstTimeRunning()
    {
    	int rValue = 0;
        String str = decodeUtf8(readRecord(9));
        log("firstTimeSeal:" + str);
        try
        {
        	rValue = Integer.parseInt(str);
        }
        catch (NumberFormatException ex)
        {
        	rValue = 0;
            log("paTimeStamp error:" + ex.getMessage());
        }
        
        //set false boolean
        boolean isFirstTimeRunning = false;
        
        //a stored 1000 means not first time running
        if(rValue == 1000)
        {
        	isFirstTimeRunning = false;
        }
        //else is first time
        else
        {
        	isFirstTimeRunning = true;
        }
        
        log("isFirstTimeRunning:" + isFirstTimeRunning);
        return isFirstTimeRunning;
    }

    private String readMessageLog()
    {
        String message = decodeUtf8(readRecord(12));
        return message;
    }

    private String writeMessageLog(String text)
    {
        writeStringRecord(text, 12);
        return readMessageLog();
    }
    
    private void appendMessageLog(String newMessage)
    {
        String currentMessages = readMessageLog();
        String writeMessage  = null;
        if (currentMessages.equals("0"))
        {
            writeMessage = newMessage;
            writeMessageLog(writeMessage);
            log ("received message:" + readMessageLog());
        }
        else
        {
            writeMessage = currentMessages + "," + newMessage;
            writeMessageLog(writeMessage);
            log ("received message:" + readMessageLog());
        }
    }
    
    public boolean startWithDisplay(MIDlet instance, Displayable displayFrom, TestPAServerMidlet midlet)
    {
        this.parentMenu = displayFrom;
        return start2(instance, midlet);
    }
    
    public boolean start2(MIDlet instance, TestPAServerMidlet mainMenu)
    {
        midlet = instance;
        display = Display.getDisplay(midlet);
        boolean validateSuccess = false;
        validateSuccess = validateConfig();
        isValid = validateSuccess;
        String myClassName = instance.getClass().getName();

        if(configLines[24].toLowerCase().equals("true"))
        {
            loggingEnabled = true;
        }
        else
        {
            loggingEnabled = false;
        }

        try
        {
            productPrice = Integer.parseInt(replaceText(replaceText(price, "\r", ""), "\n", ""));
        }
        catch(Exception e) {}
        
        if (validateSuccess)
        {
            initRecordStore();
            readReceivedCount();
            readPasStatus();
            
            if (loggingEnabled)
            {
                firstTimeRunning =  readFirstTimeRunning();
                writeFirstTimeFlag(false);
            }
        }
        
        registerPushConnections();
        
        loadMagicCode();

        return validateSuccess;
    }

    private boolean isPasRecordReady()
    {
        boolean isRecordReady = false;
        
        //check if paclient record exist
        isRecordReady = recordStoreExists(RECORD_STORE_NAME);
        
        if (isRecordReady)
        {
            isRecordReady = true;
            log("isPASrsReady length:" + recordIds.length);
            for (int i = 0; i < recordIds.length; i++)
            {
                byte[] tmpA = readRecord(i);
                //if fail, return false
                if (tmpA != null)
                {
                    log("isPASrsReady:" + i);
                    log("tmpA length:" + tmpA.length);
                    printBytes(tmpA);
                }

                if ((tmpA != null) && (tmpA.length > 0))
                {
                    isRecordReady = true;
                }
                else
                {
                    isRecordReady = false;
                    break;
                }
            }
        }
        else
        {
            isRecordReady = false;
        }
        
        return isRecordReady;
    }

    private void initRecordStore()
    {
        boolean writeRecord = false;

        //check if paclient record exist
        writeRecord = !isPasRecordReady();
        if (writeRecord)
        {
            if (recordStoreExists(RECORD_STORE_NAME))
            {
                deleteRecordStore(RECORD_STORE_NAME);
                createRecordStore(RECORD_STORE_NAME);
            }
            else
            {
                createRecordStore(RECORD_STORE_NAME);
            }
        }
        if (writeRecord)
        {
            int[] a = new int[recordIds.length];
            int[] b = new int[a.length];
            byte[][] writeData = new byte[a.length][];

            for (int i = 0; i < writeData.length; i++)
            {
                byte[] tmpB = null;
                if (i == 0)
                {
                	tmpB = encryptString(deriveKey(), "0");
                }
                else if (i == 8)
                {
                    tmpB = encodeUtf8("8001".toCharArray());
                }
                else
                {
                    tmpB = encodeUtf8("0".toCharArray());
                }
                writeData[i] = tmpB;
                a[i] = 0;
                b[i] = tmpB.length;
            }
            writeRecords(RECORD_STORE_NAME, writeData, a, b);
        }
    }

    private String encryptToBase64(String planText)
    {
        byte[] encryptedA;
        encryptedA = encryptString(deriveKey(), planText);
        String encryptedB = bytesToString(base64Encode(encryptedA));
        return encryptedB;
    }

    private String decryptFromBase64(String encryptedA)
    {
        byte[] encryptedBytes = stringToBytes(encryptedA);
        byte[] decryptedA = base64Decode(encryptedBytes);
        String decryptedB = decryptToString(deriveKey(), decryptedA);
        return decryptedB;
    }

    public final void deactivateProduct()
    {
        log("after productDeactivate");
    	writeRecord(encryptString(deriveKey(), "0"), 0);
    	//recreate the recordstore
        deleteRecordStore(RECORD_STORE_NAME);
        initRecordStore();
    	//reread the paid fee after the reset
    	readPaidFee();
    	writePasStatus(8001);
        inProgress = false;
    }

    private void writeRecord(byte[] bytes, int index)
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            //set the specified record
            //the 3rd parameter specifies where to start
            //the 4th parameter specifies how many bytes to write
            recordStore.setRecord(recordIds[index], bytes, 0, bytes.length);
        }
        catch(RecordStoreFullException e)
        {
            e.printStackTrace();
        }
        catch(RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch(RecordStoreNotOpenException e)
            {
                log("paRecordSave():Exception");
            }
            catch(RecordStoreException e)
            {
                log("paRecordSave():Exception");
            }
        }

    }
    
    private String padToLength(String text, int maxLength)
    {
        String result = "";
        String textB = "";
        if (text.length() > maxLength)
        {
            text = text.substring(0, maxLength);
        }
        else
        {
            for (int i = 0; i < maxLength - text.length(); i++)
            {
            	textB = textB + "_";
            }
        }
        
        textB = text + textB;
        result = textB;
        
        return result;
    }
    
    private String removeUnderscores(String text)
    {
        String result = null;
        String textA = text;
        result = replaceText(textA , "_", "");
        return result;
    }
    
    private String resolveAmsConnection()
    {
        String result = null;
        switch (transportMode)
        {
            case TRANSPORT_HTTP:
                log("http amsConnection - start");
                result = AMS_CONNECTION_PUSH;
                log("http amsConnection - end");
                break;
            case TRANSPORT_SMS:
                log("SMS amsConnection - start");
                result = getSmsConnectionUrl();
                log("SMS amsConnection - end");
                break;
            default:
                result = AMS_CONNECTION_PUSH;
                break;
        }

        return result;
    }
    
    private boolean activateWithCode(String activationCode)
    {
        log("activateWithCode:" + activationCode);
        boolean result = true;
        String generatedActivationCode = null;
       
        generatedActivationCode = computeActivationCode();
        if (generatedActivationCode.equals(activationCode))
        {
            log("activateioncode is ok");
            lastMessage = "";
            String simei = normalizeImei(imei);
            lastMessage = lastMessage + simei + ";;;" + "0000";
            processActivationResponse();
        }
        else
        {
            result = false;
        }
        return result;
    }
    
    private String computeActivationCode()
    {
        String result = null;
        byte[] tmpByteAry1 = null;
        byte[] tmpByteAryA = null;
        byte[] tmpByteAryB = null;
        String simei = null;
        String tmpStringA = null;
        simei = normalizeImei(imei);
        tmpByteAry1 = encodeUtf8(simei.toCharArray());        
        tmpByteAryB = encodeUtf8(configLines[0].toCharArray());
        tmpByteAryA = new byte[tmpByteAryB.length];
        log("tmpByteAry1:" + tmpByteAry1.length + "tmpByteAryB:" + tmpByteAryB.length);
        System.arraycopy(tmpByteAry1, 0, tmpByteAryA, 0, tmpByteAryB.length);
        //get current date
        Calendar calendar;
        long currentTime = 0;
        currentTime = System.currentTimeMillis();
        calendar = Calendar.getInstance();
        calendar.setTime(new Date(currentTime));
        tmpStringA = "" + (calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH));
        tmpStringA = tmpStringA + "000000";
        log("Compute activation code with:" + simei + "&" + configLines[0]);
        log("tmpByteAryA:" + tmpByteAryA.length);
        log("tmpByteAryB:" + tmpByteAryB.length);
        log("Compute date:" + tmpStringA);
        byte[] tmpByteAry3 = xorBytes(tmpByteAryB, tmpByteAryA);
        byte[] tmpByteAry4 = tmpStringA.getBytes();
        byte[] tmpByteAry5 = new byte[tmpByteAry3.length];
        System.arraycopy(tmpByteAry4, 0, tmpByteAry5, 0, tmpByteAry5.length);
        
        byte tempB[] = null;
        tempB = xorBytes(tmpByteAry3, tmpByteAry5);
        result = decodeUtf8(base64Encode(tempB));
        log("Activation code computed");

        return result;
    }
        
    private boolean processActivationResponse()
    {
        boolean isActivated = false;
        int unitFee = 0;
        lastMessage.length();
        appendMessageLog(lastMessage);

        String[] values = splitString(lastMessage, ";");
        if(values.length == 4)
        {
            //done the activiation
            //update the parameter and save record
            String a = normalizeImei(imei);
            String b = values[0];
            a = a.trim();
            b = b.trim();
            if(a.equals(b))
            {
                try
                {
                    if(values[1].equals("react"))
                    {
                        writePaidFee(productPrice);
                    }
                    else
                    {
                        readPaidFee();
                        unitFee = Integer.parseInt(values[3].trim());
                        paidFee += unitFee;
                        writePaidFee(paidFee);
                    }
                    if(values[1].equals(""))
                    {
                        setActivated();
                        isActivated = true;
                    }
                    
                    String text = paidFee + "";
                    successCount++;
                    a = this.price.trim();
                    b = text.trim();
                    a.equals(b);
                }
                catch(NumberFormatException ex)
                {
                    ex.printStackTrace();
                }
                catch(NullPointerException ex)
                {
                    ex.printStackTrace();
                }

            }
        }
        
        if (paidFee >= productPrice)
        {
            if (smsSending == true)
            {
                writePasStatus(8004);
                if (smsSending == true)
                {
                    showWarrantyMenu();
                }
            }
        }
        
        return isActivated;
    }

    private void runProductActivation()
    {
        String amsConnection = null;
        String[] theMessages = null;

        log("productActivate - start, push:" + pushMode);
        String status = "productFeeOk";
        log("pasClientStatus():" + readPasStatus());
        switch (readPasStatus())
        {
            case 8001:
                //reset values to original
                writePasStatus(8002);
                inProgress = true;
                writeFirstTimeSeal(8101);
                readPaidFee();
                totalMessages = (productPrice - paidFee) / 20;
                int residualMessages = productPrice - totalMessages * 20;
                if(residualMessages > 0)
                {
                    totalMessages = totalMessages + 1;
                }
                writeTotalMessages(totalMessages);
                outstandingFee = productPrice;
                log("outstandingFee:" + outstandingFee);
                break;
            case 8002:
                if (paidFee >= productPrice)
                {
                	if (paidFee > 0)
                	{
                        //set status to activated
                        writePasStatus(8004);
                        resendTimer.cancel();
                        //return the result
                        return;
                	}
                }

                readPaidFee();
                outstandingFee = productPrice - paidFee;
                totalMessages = outstandingFee / 20;
                writeTotalMessages(totalMessages);
                residualMessages = paidFee - totalMessages * 20;
                if(residualMessages > 0)
                {
                    totalMessages = totalMessages + 1;
                }
                writeTotalMessages(totalMessages);
                log("outstandingFee:" + outstandingFee);
                break;
            default:
                break;
        }
        display.setCurrent(parentMenu);
        log("inProgress:" + inProgress);
        amsConnection = resolveAmsConnection();
        log("AMSConnection:" + amsConnection);
        if(amsConnection.equals(AMS_CONNECTION_NOPUSH))
        {
            log("AMSConnection:" + amsConnection);
            writePasStatus(8001);
            inProgress = false;
            return;
        }
        log("before whole message");
        log("inProgress:" + inProgress);
        theMessages = compileMessage(amsConnection);
        log("wholeMessage:" + theMessages[0]);
        //prepare to send sms
        switch (transportMode)
        {
            case TRANSPORT_HTTP:
                openHttpConnection(theMessages);
                status = bytesToString(readHttpResponse());
                String[] lines = splitString(status, "\n");
                for (int i = 0; i < lines.length; i++)
                {
                    log("received Line:" + lines[i]);
                    if (lines[i].indexOf("<AKEY>") != -1)
                    {
                        status = replaceText(lines[i], "<AKEY>", "");
                        status = replaceText(status, "</AKEY>", "");
                        log(status);
                        try
                        {
                            lastMessage = decryptFromBase64(status);
                            lastMessage= removeUnderscores(lastMessage);
                            log("HTTP MESSAGE:" + lastMessage);
                        }
                        catch (Exception ex)
                        {
                            lastMessage = status;
                        }
                        if (processActivationResponse())
                        {
                            showRestartPrompt();
                        }
                    }
                }
                break;
            case TRANSPORT_SMS:
                log("init noOfSentSMS b4 send:" + noOfSentSMS);
                log("productActivate - send sms start");
                log("no of message:" + theMessages.length);
                for (int i = 0; i < theMessages.length; i++)
                {
                    log(theMessages[i]);
                }
                status = sendSms(theMessages, smsAddress);
                if (!status.equals("smsok"))
                {
                    writePasStatus(8001);
                    inProgress = false;
                    showSendSmsProblemMenu();
                    return;
                }
                else
                {
                    writePasStatus(8002);
                    readTimeStamp();
                    log("timeStamp:" + timeStamp + ",REFRESH_TIME:" + refreshTime);
                    log("Current time:" + System.currentTimeMillis());
                    log("noOfSentItem:" + noOfSentSMS);
                    if ((System.currentTimeMillis()) > (timeStamp + refreshTime))
                    {
                        log("reset noOfSentSMS");
                        noOfSentSMS = 0;
                        writeSentSmsCount(noOfSentSMS);
                        timeStamp = System.currentTimeMillis();
                        writeTimeStamp(timeStamp);
                    }
                    
                    log("productActivate - send sms end");
                }
                log("productActivate - setresend end");
                break;
            default:
                break;
        }
        isRunThru = true;
        if(isRunThru)
        {
            log("set resend in product activation");
            scheduleResend();
        }
        log("send message - end");
        log("isRunThru:" + isRunThru);
    }


    public final boolean isActivated()
    {
        boolean isActivated = false;
        String strA = null;
        byte[] tmpA;
        //check if paclient record exist
        if(!recordStoreExists(RECORD_STORE_NAME))
        {
            isActivated = false;
            return isActivated;
        }
        tmpA = readRecord(0);
        
        if(tmpA.length > 0)
        {

            try
            {
                strA = decryptToString(deriveKey(), tmpA);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                isActivated = false;
                return isActivated;
            }
        }
        else
        {
            isActivated = false;
            return isActivated;
        }

        isActivated = strA.equals(activatedMarker);
        return isActivated;
    }
    
    private void setActivated()
    {
        log("setActivated - start");
        byte[] serviceActivated = encryptString(deriveKey(), activatedMarker);
        writeRecord(serviceActivated, 0);
        log("setActivated - end");
    }

    private void writeStringRecord(String stringToWrite, int recordNumber)
    {
        byte[] record = encodeUtf8(stringToWrite.toCharArray());
        writeRecord(record, recordNumber);
    }

    private void writeIntRecord(int intToWrite, int recordNumber)
    {
        writeStringRecord(intToWrite + "", recordNumber);
    }

    private byte[] readRecord(int recordNumber)
    {
        byte[][] recordsToRead = null;
        
        recordsToRead = readRecords(RECORD_STORE_NAME, new int[]{recordIds[recordNumber]});
        
        if(recordsToRead.length == 0)
            return new byte[0];
        else
            return recordsToRead[0];
    }

    private byte[][] readRecords(String rsName, int[] recordsToRead)
    {
        log("rsRead" + rsName + "," + recordsToRead[0]);
        byte[][] records = new byte[recordsToRead.length][];
        if (records.length == 0)
        {
            return new byte[0][0];
        }
        
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(rsName, false);
        }
        catch(RecordStoreFullException e)
        {
            e.printStackTrace();
        }
        catch(RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
        
        log("rsRead");
        
        try
        {
            for (int i = 0; i < recordsToRead.length; i++)
            {
                // read the specified record
                records[i] = recordStore.getRecord(recordsToRead[i]);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            return new byte[0][0];
        }
        return records;
    }

    private boolean recordStoreExists(String rsName)
    {
        boolean exists = false;
        RecordStore recordStore = null;
        
        try
        {
            recordStore = RecordStore.openRecordStore(rsName, false);  // the 'false' indicates no create!
            recordStore.closeRecordStore(); //make sure to close or your app will leak memory
            exists = true;  //if we got here, it exists!
        }
        catch (Exception e)
        {
            exists = false;
            if (recordStore != null)
            {
                try {recordStore.closeRecordStore();} catch (Exception ex) {}
            }
        }
        return exists;
    }

    private void createRecordStore(String rsName)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(rsName, true);  // it either exists (good) or it will be created (still good)
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    private void deleteRecordStore(String rsName)
    {
        try
        {
            RecordStore.deleteRecordStore(rsName);  //an open record store cannot be deleted
        }
        catch (Exception e)
        {
        }
    }

    private void writeRecords(String rsName, byte[][] records, int[] bufferOffets, int[] bufferLengths)
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(rsName, false);
            for (int i = 0; i < records.length; i++)
            {
                //add the specfied record
                //the 2nd parameter specifies where to start
                //the 3rd parameter specifies how many bytes to write
                recordStore.addRecord(records[i], bufferOffets[i], bufferLengths[i]);

            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
            if (recordStore != null)
            {
                try {recordStore.closeRecordStore();} catch (Exception ex) {}
            }
        }
    }

    private boolean validateConfig()
    {
        int intA = 0;
        String strA = "";
        long longA = 0;
        boolean validateSuccess = false;
        
        //load config file
        try
        {
            loadConfig();

            //Get the spid
            serviceId = configLines[0];

            //Get the fee
            price = configLines[1];

            //Get encoded info
            encodedInfo = configLines[2];

            //Get IMEI
            imei = readImei();
            smsAddress = "sms://" + configLines[3];
            hotline = configLines[19];
        }
        catch (Exception ex)
        {
            validateSuccess = false;
            return validateSuccess;
        }

        try
        {
            refreshTime = Integer.parseInt(configLines[23]);
        }
        catch (Exception ex)
        {
            refreshTime = 300 * MILLIS_PER_SECOND;
        }
        //check sPid
        //must be exactly 8 characters
        if(serviceId.length() != 8)
        {
            return false;

        }
        else
            log("sPid is OK");

        //check sPRICE
        //must be integer, if is 0, is free
        //if string's length is more than 4 or -ve, price fail!
        log("validate sPRICE");
        if(price.length() > 4)
        {
            log("sPrice length is longer than 4");
            log(false + "");
            return false;
        }
        log("sPRICE length is ok");
        if(!price.equals("0000"))
        {
            try
            {
                log("change sPrice to int");
                strA = replaceText(price, "\r", "");
                strA = replaceText(strA, "\n", "");
                strA = replaceText(strA, "0", "");
                intA = Integer.parseInt(strA);
                if(intA < 0)
                {
                    log("sPrice fail");
                    return false;
                }
            }
            catch(Exception e)
            {
                log("sPrice fail");
                return false;
            }
        }
        log("sPrice ok");

        //check sInfo
        log("validate SINFO");
        try
        {
            byte[] strAToByte = null;
            strAToByte = encodeUtf8(encodedInfo.toCharArray());
            strAToByte = base64Decode(strAToByte);
            log("get bytes ok");
            strAToByte = reverseBits(strAToByte);
            log("reverse ok");
            String strB = new String(strAToByte);
            strB = null;
            log("new string ok");
        }
        catch(Exception e)
        {
            log("get info fail");
            return false;
        }
        //check SIMEI
        log("validate SIMEI");
        try
        {
            strA = normalizeImei(imei);
            longA = Long.parseLong(strA);
            return true;
        }
        catch(Exception e)
        {
            log("get imei fail");
            return false;
        }
    }

    private String[] compileMessage(String amsConnection)
    {
        String simei = null;
        String encryptedInformation = null;
        String decryptedInformation = null;
        String wholeMessage = "";
        String[] theMessages = new String[1];
        String pprice = null;
        String productFee = null;
        String randomString = null;
        String productFeeB = null;
        String messageInput = null;
        String smsText = null;

        if(amsConnection == "")
        {
            amsConnection = "sms://:" + configLines[4];
        }
        
        log("compileMessage - start");
        pprice = productPrice + "";
        log("compileMessage - pprice:" + pprice);
        log("pprice length : " + pprice.length());
        for(int i = pprice.length(); i < 4; i++)
        {
            log(" adding 0 to pprice : " + pprice);
            pprice = "0" + pprice;
        }
        log("compileMessage - pprice:" + pprice);
        
        productFee = padToLength(configLines[6], 6);
        if (configLines[21].equals("2.1"))
        {
            productFee = productFee + " ";
        }
        smsText = encodedInfo;
        productFeeB = encodedInfo;
        String nheader = replaceText(imei, "IMEI ", "");
        simei = normalizeImei(nheader);
        log("compile message simei:" + simei);
        
        if (simei.length() < 20)
        {
            int randomSectionLength = 20 - simei.length();
            String imeiScramble = simei;
            String randomNumber = System.currentTimeMillis() + "";
            randomString = randomNumber.substring(randomNumber.length() - randomSectionLength, randomNumber.length());
            imeiScramble = scrambleDigits(imeiScramble, Integer.parseInt(randomString)); 
            simei = imeiScramble + randomString;
            log("simei 16:" + simei);
        }
        else
        {
            log("simei not 16:" + simei);    
        }
        
        
        String sLocale = System.getProperty("microedition.locale");
        String sPlatform = System.getProperty("microedition.platform");
        sPlatform = replaceText(sPlatform, "SonyEricsson", "SE");
        messageInput = productFeeB + ";" + amsConnection + ";" + configLines[8].hashCode();
        log("encryptedInformation:" + messageInput);

        // 2.0 pads to 47, other versions to 31
        if (configLines[21].equals("2.0"))
        {
            messageInput = padToLength(messageInput, 47);
        }
        else if (configLines[21].equals("2.1"))
        {
            messageInput = padToLength(messageInput, 31);
        }
        else
        {
            messageInput = padToLength(messageInput, 31);
        }
        encryptedInformation = encryptToBase64(messageInput);
        log("encryptedInformation:" + encryptedInformation);
        decryptedInformation = decryptFromBase64(encryptedInformation);
        log("decryptedInformation:" + decryptedInformation);

        // pa_ptcno pa_flag for v2.1
        String pa_ptcno = nokiaImei;

        if ((pa_ptcno.trim().equals("")) || (pa_ptcno.length() != 15))
        {
            pa_ptcno = "000000000000000";
        }

        String pa_flag = "X";

        if ((!selectedOption.trim().equals("")) && (selectedOption.length() == 1))
        {
            pa_flag = selectedOption;
        }
        
        String maintenaceInfo = padToLength(smsText + ";" + sLocale + ";" + sPlatform + ";" + totalMessages, 32);
        String httpMessage = "";
        switch(transportMode)
        {
        case TRANSPORT_HTTP:
            wholeMessage = httpMessage;
            if (configLines[21].equals("2.0"))
            {
                wholeMessage = "PNUM=98765432" + "&AID=" + simei + "&FEE=" + pprice + "&TIME=" +  System.currentTimeMillis() + "&AREQ=" + encryptedInformation + "&MI=" + maintenaceInfo;
            }
            else if (configLines[21].equals("2.1"))
            {
                wholeMessage = "PNUM=98765432" + "&AID=" + simei + "&FEE=" + pprice + "&TIME=" +  System.currentTimeMillis() + "&AREQ=" + encryptedInformation + "&MI=" + maintenaceInfo + "&PTCNO=" + pa_ptcno + "&FLAG=" + pa_flag;
            }
            else
            {
                wholeMessage = "PNUM=98765432" + "&AID=" + simei + "&FEE=" + pprice + "&TIME=" +  System.currentTimeMillis() + "&AREQ=" + encryptedInformation + "&MI=" + maintenaceInfo + "&PTCNO=" + pa_ptcno + "&FLAG=" + pa_flag;
            }
            theMessages[0] = wholeMessage;
            break;
        case TRANSPORT_SMS:
            wholeMessage = productFee;
            log("compileMessage totalNoOfMessage:" + totalMessages);
            log("compileMessage outstandingFee:" + outstandingFee);

            if (configLines[21].equals("2.0"))
            {
                wholeMessage = wholeMessage + simei + pprice + serviceId + encryptedInformation + maintenaceInfo;
            }
            else if (configLines[21].equals("2.1"))
            {
            	pa_ptcno = pa_ptcno + pa_flag;
                wholeMessage = wholeMessage + simei + pprice + serviceId + encryptedInformation + maintenaceInfo + pa_ptcno;
            }
            else
            {
            	pa_ptcno = pa_ptcno + pa_flag;
                wholeMessage = wholeMessage + simei + pprice + serviceId + encryptedInformation + maintenaceInfo + pa_ptcno;
            }            
            
            theMessages[0] = wholeMessage;
            log("whole message after encrypt" + wholeMessage);
            log(wholeMessage);
            break;
        default:
            break;
        }

        return theMessages;
    }

    private String getActivationKey()
    {
        String sReturn = "";
        long longA = 0;
        int intA = 0;
        longA = Long.parseLong(normalizeImei(imei));
        intA = (int)(longA % I1);
        //advance out of bound
        if(intA >= 0 && intA < 10)
        {
            //from 0 to 9
            sReturn = configLines[9 + intA];
        }
        else
        {
            sReturn = configLines[9];
        }
        log ("tmpIntA:" + intA);
        log ("getActivationKey sReturn:" + sReturn);
        return sReturn;
    }

    private void loadConfig() throws IOException
    {
        byte[] tmpA;
        String tmpB;
        String[] config;
        tmpA = readResource("/config");
        tmpB = decodeUtf8(tmpA);
        config = splitString(tmpB, "\n");
        config = null;
        config = splitString(tmpB, "\n");
        configLines = config;
        loadMenus();
    }

    private void loadMenus() throws IOException
    {
        String locale = System.getProperty("microedition.locale");
        String localeLower = locale.toLowerCase();
        byte[] menuFile = null;
        try
        {
            menuFile = readResource("/" + localeLower);
        }
        catch (Exception e)
        {
            if (localeLower.indexOf("zh") >= 0)
            {
                try
                {
                    menuFile = readResource("/" + configLines[5]);
                }
                catch (Exception ex)
                {
                    menuFile = readResource("/" + configLines[5]);
                }
            }
            else if (localeLower.indexOf("en") >= 0)
            {
                try
                {
                    menuFile = readResource("/" + configLines[5]);
                }
                catch (Exception ex)
                {
                    menuFile = readResource("/" + configLines[5]);
                }
            }
            else
            {
                try
                {
                    menuFile = readResource("/" + configLines[5]);
                }
                catch (Exception ex)
                {
                }
            }
        }
        String menuContent = decodeUtf8(menuFile);
        String menu_separator = "\n\n";
        String item_separator = "\n";
        String[] menu = splitString(menuContent, menu_separator);
        String[][] menuTableTemp = new String[menu.length][];
        for (int i = 0; i < menu.length; i++)
        {
            menuTableTemp[i] = splitString(menu[i], item_separator);
        }
        menuTable = menuTableTemp;

        okLabel = menuTable[0][0];
        cancelLabel = menuTable[0][1];
        moreLabel = menuTable[0][2];
        detailsLabel = menuTable[0][3];
        backLabel = menuTable[0][4];
        helpLabel = menuTable[0][5];
        nextLabel = menuTable[0][6];
        closeLabel = menuTable[0][7];
        restartLabel = menuTable[0][8];
        mainMenu = menuTable[1];
        tncMenu = menuTable[2];
        activatedMenu = menuTable[3];
        warrantyMenu = menuTable[4];
        helpMenu = menuTable[5];
        activateProblemMenu = menuTable[6];
        notReceiveMenu = menuTable[7];
        productMenu = menuTable[8];
        sendSmsProblemMenu = menuTable[9];
        productStatusMenu = menuTable[10];
        inProgressMenu = menuTable[11];
        activationFailMenu = menuTable[12];
        onceTncMenu = menuTable[13];
        retryMenu = menuTable[14];
        retryPromptMenu = menuTable[15];
        doNotCloseMenu = menuTable[16];
        retryActivationMenu = menuTable[17];
        holdHangUpMenu = menuTable[18];
        activationCodeMenu = menuTable[19];
        pointCardMenu = menuTable[20];
        activationRetryMenu = menuTable[21];
        restartMenu = menuTable[22];
        inputPointCardMenu = menuTable[23];
        restartPromptMenu = menuTable[24];
        backCommand =  new Command(cancelLabel, Command.ITEM, 2);
 
        new Command(helpLabel, Command.ITEM, 6);
        okCommand =  new Command(okLabel, Command.OK, 1);
        new Command(moreLabel, Command.ITEM, 5);
        new Command(detailsLabel, Command.OK, 4);
        closeCommand = new Command(backLabel, Command.ITEM, 3);
        nextCommand = new Command(nextLabel, Command.OK, 7);
        retryCommand = new Command(closeLabel, Command.ITEM, 5);
        restartCommand = new Command(restartLabel, Command.OK, 1);
    }

    private String readImei()
    {
        String strA = "";
        if (configLines[22].trim().equals("SE"))
        {
            strA = System.getProperty("com.sonyericsson.imei");
        }
        else if (configLines[22].trim().equals("NOKIAS40"))
        {
            strA = System.getProperty("phone.imei");
            if (strA == null || strA.equals(""))
            {
                strA = System.getProperty("com.nokia.IMEI");
            }
        }
        else if (configLines[22].trim().equals("NOKIAS60"))
        {
            strA = System.getProperty("com.nokia.mid.imei");
            if (strA == null || strA.equals(""))
            {
                strA = System.getProperty("com.nokia.IMEI");
            }
        }
        else if (configLines[22].trim().equals("SAMSUNG"))
        {
            strA = System.getProperty("com.samsung.imei");
        }
        else if (configLines[22].trim().equals("MOTOROLA"))
        {
            strA = System.getProperty("IMEI");
            if (strA == null || strA.equals(""))
            {
                strA = System.getProperty("com.motorola.IMEI");
            }
        }
        else if (configLines[22].trim().equals("SIEMENS"))
        {
            strA = System.getProperty("com.siemens.imei");
        }
        else if (configLines[22].trim().equals("SHARP"))
        {
            //no IMEI property is read for sharp
        }
        else if (configLines[22].trim().equals("TOSHIBA"))
        {
            //no IMEI property is read for toshiba
        }
        
        if (strA == null)
        {
            strA = "98765432109876543";
        }
        log ("get imei:" + strA);
        return strA;
    }

    private byte[] readResource(String filename) throws IOException 
    {
        byte[] bytes = null;
        int i;
        final InputStream in = new Object().getClass().getResourceAsStream(filename);
        resourceBuffer.reset();
        while ((i = in.read()) != -1)
        {
            resourceBuffer.write(i);
        }
        in.close();
        bytes = resourceBuffer.toByteArray();
        return bytes;
    }

    private String decodeUtf8(byte arrbyte[])
    {
        StringBuffer kvalue = null;
        if (arrbyte == null)
        {
            return "";
        }
        kvalue = new StringBuffer(arrbyte.length);
        for (int i = 0; i < arrbyte.length; i++)
        {
            if ((arrbyte[i] & 0x80) == 0)
            {
                char c = (char)arrbyte[i];
                kvalue.append(new Character(c));
            }
            else if ((arrbyte[i] & 0xe0) == 0xc0)
            {
                if (arrbyte.length > i + 1 && (arrbyte[i + 1] & 0xc0) == 0x80)
                {
                    char c = (char) (((char)(arrbyte[i] & 0x1f) << 6) | (char)(arrbyte[i + 1] & 0x3f));
                    kvalue.append(new Character(c));
                    i++;
                }
                else
                {
                    kvalue.append("?");
                }
            }
            else if ((arrbyte[i] & 0xf0) == 0xe0)
            {
                if (arrbyte.length > i + 2 && (arrbyte[i + 1] & 0xc0) == 0x80 && (arrbyte[i + 2] & 0xc0) == 0x80)
                {
                    char c = (char) (((char)(arrbyte[i] & 0x0f) << 12) | ((char)(arrbyte[i + 1] & 0x3f) << 6) | (char)(arrbyte[i + 2] & 0x3f));
                    kvalue.append(new Character(c));
                    i += 2;
                }
                else
                {
                    kvalue.append("?");
                }
            }
            else if ((arrbyte[i] & 0xf8) == 0xf0)
            {
                if (arrbyte.length > i + 3 && (arrbyte[i + 1] & 0xc0) == 0x80 &&
                        (arrbyte[i + 2] & 0xc0) == 0x80 && (arrbyte[i + 3] & 0xc0) == 0x80)
                {
                    char c = (char) (((char)(arrbyte[i] & 0x07) << 18) | ((char)(arrbyte[i + 1] & 0x3f) << 12) |
                            ((char)(arrbyte[i + 2] & 0x3f) << 6) |
                            (char)(arrbyte[i + 3] & 0x3f));
                    kvalue.append(new Character(c));
                    i += 3;
                }
                else
                {
                    kvalue.append("?");
                }
            }
            else if ( (arrbyte[i] & 0xfc) == 0xf8)
            {
                if (arrbyte.length > i + 4 && (arrbyte[i + 1] & 0xc0) == 0x80 && 
                        (arrbyte[i + 2] & 0xc0) == 0x80 &&
                        (arrbyte[i + 3] & 0xc0) == 0x80 && 
                        (arrbyte[i + 4] & 0xc0) == 0x80)
                {
                    char c = (char) (((char)(arrbyte[i] & 0x03) << 24) | ((char)(arrbyte[i + 1] & 0x3f) << 18) |
                            ((char)(arrbyte[i + 2] & 0x3f) << 12) |
                            ((char)(arrbyte[i + 3] & 0x3f) << 6) |
                            (char)(arrbyte[i + 4] & 0x3f));
                    kvalue.append(new Character(c));
                    i += 4;
                }
                else
                {
                    kvalue.append("?");
                }
            }
            else if ((arrbyte[i] & 0xfe) == 0xfc)
            {
                if (arrbyte.length > i + 5 && (arrbyte[i + 1] & 0xc0) == 0x80 &&
                        (arrbyte[i + 2] & 0xc0) == 0x80 &&
                        (arrbyte[i + 3] & 0xc0) == 0x80 &&
                        (arrbyte[i + 4] & 0xc0) == 0x80 &&
                        (arrbyte[i + 5] & 0xc0) == 0x80)
                {
                    char c = (char) (((char)(arrbyte[i] & 0x03) << 30) | 
                            ((char)(arrbyte[i + 1] & 0x3f) << 24) |
                            ((char)(arrbyte[i + 2] & 0x3f) << 18) |
                            ((char)(arrbyte[i + 3] & 0x3f) << 12) | 
                            ((char)(arrbyte[i + 4] & 0x3f) << 6) |
                            (char)(arrbyte[i + 5] & 0x3f));
                    kvalue.append(new Character(c));
                    i += 5;
                }
                else
                {
                    kvalue.append("?");
                }
            }
            else
            {
                kvalue.append("?");
            }
        }
        return kvalue.toString();
    }

    private byte[] encodeUtf8(char arrchar[])
    {
        int position = 0;
        if (arrchar == null)
        {
            return null;
        }
        byte kvalue[] = null;
        byte results[] = null;
        kvalue = new byte[arrchar.length * 6];
        for (int i = 0; i < arrchar.length; i++)
        {
            if ((arrchar[i] >> 7) == '\u0000')
            {
                kvalue[position] = (byte)(arrchar[i] & 0x7f);
                position++;
            }
            else if ((arrchar[i] >> 11) == '\u0000')
            {
                kvalue[position] = (byte) (0xc0 | ((byte)(arrchar[i] >> 6) & 0x1f) );
                kvalue[position + 1] = (byte) (0x80 | ((byte)arrchar[i] & 0x3f) );
                position += 2;
            }
            else if ((arrchar[i] >> 16) == '\u0000')
            {
                kvalue[position] = (byte) (0xe0 | ((byte)(arrchar[i] >> 12) & 0x0f) );
                kvalue[position + 1] = (byte) (0x80 | ((byte)(arrchar[i] >> 6) & 0x3f) );
                kvalue[position + 2] = (byte) (0x80 | ((byte)arrchar[i] & 0x3f) );
                position += 3;
            }
            else if ((arrchar[i] >> 21) == '\u0000')
            {
                kvalue[position] = (byte) (0xf0 | ((byte)(arrchar[i] >> 18) & 0x07) );
                kvalue[position + 1] = (byte) (0x80 | ((byte)(arrchar[i] >> 12) & 0x3f) );
                kvalue[position + 2] = (byte) (0x80 | ((byte)(arrchar[i] >> 6) & 0x3f) );
                kvalue[position + 3] = (byte) (0x80 | ((byte)arrchar[i] & 0x3f) );
                position += 4;
            }
            else if ((arrchar[i] >> 26) == '\u0000')
            {
                kvalue[position] = (byte) (0xf8 | ((byte)(arrchar[i] >> 24) & 0x03) );
                kvalue[position + 1] = (byte) (0x80 | ((byte)(arrchar[i] >> 18) & 0x3f) );
                kvalue[position + 2] = (byte) (0x80 | ((byte)(arrchar[i] >> 12) & 0x3f) );
                kvalue[position + 3] = (byte) (0x80 | ((byte)(arrchar[i] >> 6) & 0x3f) );
                kvalue[position + 4] = (byte) (0x80 | ((byte)arrchar[i] & 0x3f) );
                position += 5;
            }
            else if ( (arrchar[i] >> 31) == '\u0000')
            {
                kvalue[position] = (byte) (0xfc | ((byte)(arrchar[i] >> 30) & 0x01) );
                kvalue[position + 1] = (byte) (0x80 | ((byte)(arrchar[i] >> 24) & 0x3f) );
                kvalue[position + 2] = (byte) (0x80 | ((byte)(arrchar[i] >> 18) & 0x3f) );
                kvalue[position + 3] = (byte) (0x80 | ((byte)(arrchar[i] >> 12) & 0x3f) );
                kvalue[position + 4] = (byte) (0x80 | ((byte)(arrchar[i] >> 6) & 0x3f) );
                kvalue[position + 5] = (byte) (0x80 | ((byte)arrchar[i] & 0x3f));
                position += 6;
            }
        }
        results = new byte[position];
        System.arraycopy(kvalue, 0, results, 0, position);
        return results;
    }

    private String[] splitString(String source, String delimit)
    {
        Vector v = new Vector();
        int delimitPosition = 0;
        int startIndex = 0;
        while(delimitPosition > -1)
        {
            //find position of delimit
            delimitPosition = source.indexOf(delimit, startIndex);
            if (delimitPosition >= startIndex)
            {
                //add string section into vector
                v.addElement(source.substring(startIndex, delimitPosition));
                //set startIndex
                startIndex = delimitPosition + delimit.length();
            }
        }
        v.addElement(source.substring(startIndex, source.length()));
        String result[] = new String[v.size()];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = (String)v.elementAt(i);
        }
        return result;
    }
    
    private static byte[] base64Encode(byte input[])
    {
        byte output[];
        if (input == null || input.length == 0)
            return null;
        output = null;
        ByteArrayInputStream bin = new ByteArrayInputStream(input);
        ByteArrayOutputStream bout = null;
        int c1[] = new int[3];
        boolean padded = false;
        try
        {
            int num;
            int numEscaped = (num = input.length) % 3;
            if (numEscaped != 0)
                num += 3 - numEscaped;
            bout = new ByteArrayOutputStream((num * 4) / 3);
            while (!padded && (c1[0] = bin.read()) != -1) 
            {
                c1[1] = bin.read();
                c1[2] = bin.read();
                bout.write(base64Alphabet[c1[0] >> 2]);
                if (c1[1] != -1)
                {
                    bout.write(base64Alphabet[(c1[0] << 4) & 0x3f | c1[1] >> 4]);
                    if (c1[2] != -1)
                    {
                        bout.write(base64Alphabet[(c1[1] << 2) & 0x3f | c1[2] >> 6]);
                        bout.write(base64Alphabet[c1[2] & 0x3f]);
                    }
                    else
                    {
                        bout.write(base64Alphabet[(c1[1] << 2) & 0x3f]);
                        bout.write(42);
                        padded = true;
                    }
                }
                else
                {
                    bout.write(base64Alphabet[(c1[0] << 4) & 0x3f]);
                    bout.write(42);
                    bout.write(42);
                    padded = true;
                }
            }
            bout.flush();
            output = bout.toByteArray();
            bin.close();
            bout.close();
        }
        catch(Exception e) { }
        return output;
    }

    private static byte[] base64Decode(byte input[])
    {
        ByteArrayOutputStream bos;
        if (base64DecodeTable == null)
            initBase64Table();
        if (input == null || input.length == 0)
            return null;
        ByteArrayInputStream bin = new ByteArrayInputStream(input);
        int num;
        int numEscaped = (num = input.length) % 4;
        if (numEscaped != 0)
            num += 4 - numEscaped;
        bos = new ByteArrayOutputStream((num * 3) / 4);
        try
        {
            boolean closed = false;
            int c[] = new int[4];
            while (closed == false && (c[0] = readBase64Char(bin)) != -1 && (c[1] = readBase64Char(bin)) != -1)
            {
                c[2] = readBase64Char(bin);
                c[3] = readBase64Char(bin);
                bos.write(c[0] << 2 | c[1] >> 4);
                if (c[2] != -1)
                {
                    bos.write(c[1] << 4 | c[2] >> 2);
                    if (c[3] != -1)
                    {
                        bos.write(c[2] << 6 | c[3]);
                    }
                    else
                    {
                        closed = true;
                    }
                }
                else
                {
                    closed = true;
                }
            }
            bos.flush();
        }
        catch (Exception e) { }
        
        return bos.toByteArray();
    }

    private static void initBase64Table()
    {
        int i;
        base64DecodeTable = new byte[127];
        for (i = 0; i < base64DecodeTable.length; i++)
            base64DecodeTable[i] = -1;

        for (i = 0; i < base64Alphabet.length; i++)
            base64DecodeTable[base64Alphabet[i]] = (byte) i;

        base64DecodeTable[32] = -2;
        base64DecodeTable[10] = -2;
        base64DecodeTable[13] = -2;
        base64DecodeTable[9] = -2;
        base64DecodeTable[12] = -2;
        base64DecodeTable[61] = -3;
        base64DecodeTable[42] = -3;
    }

    private static int readBase64Char(InputStream in)
    {

        int c;
        do
        {
            try
            {
                c = in.read();
            }
            catch (Exception e)
            {
                c = -1;
            }
            if (c == -1)
                return -1;
        } while (base64DecodeTable[c] <= -1);
        return base64DecodeTable[c];
    }

    private byte[] reverseBits(byte input[])
    {
        boolean bitArray[] = new boolean[8];
        byte newInput[] = new byte[input.length];
        for (int i = 0; i < input.length; i++) 
        {
        	byte move = 0x01;
            byte tempByte = input[i];
            for (int a = 0; a < 8; a++) 
            {
                if ((tempByte & move) == move) 
                {
                    bitArray[a] = true;
                }
                else 
                {
                    bitArray[a] = false;
                }
                move = (byte)(move << 1);
            }
            byte result = 0x00;
            for (int a = 0; a < 8; a++) 
            {
                if (bitArray[a] == true) 
                {
                    result = (byte)(result | (byte)(0x01 << (7-a)));
                }
            }
            newInput[input.length - 1 - i] = result;
        }
        return newInput;
    }

    private String normalizeImei(String imei)
    {
        String imeiA = "";
        String simei = "";
        int index = 0;
        int nextIndex = 0;
        boolean loop = true;
        while (loop)
        {
            nextIndex = imei.indexOf(DASH, index);
            if (nextIndex != -1)
            {
                imeiA = imeiA + imei.substring(index, nextIndex);
                index = nextIndex + 1;
            }
            else
            {
                imeiA = imeiA + imei.substring(index, imei.length());
                loop = false;
            }
        }
        simei = imeiA.substring(imeiA.length() - 17);
        return simei;
    }
    
    private final String decryptToString(byte[] r, byte[] text_byte)
    {
        byte[] en_byte = null;
        String text = null;
        if (cipher == null)
            cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(createCipherEngine()));
        cipher.init(false, new KeyParameter(r));
        en_byte = new byte[cipher.getOutputSize(text_byte.length)];
        int outOffs = cipher.processBytes(text_byte, 0, text_byte.length, en_byte, 0);
        try
        {
            cipher.doFinal(en_byte, outOffs);
        }
        catch (InvalidCipherTextException localCipherException)
        {
        }
        text = decodeUtf8(en_byte);
        return text.trim();
    }

    private final byte[] encryptString(byte[] r, String text)
    {
        log("planText received");
        byte[] en_byte = null;
        byte[] text_byte = null;
        text_byte = encodeUtf8(text.toCharArray());
        cipher = null;
        cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(createCipherEngine()));
        cipher.getUnderlyingCipher().reset();
        cipher.init(true, new KeyParameter(r));
        en_byte = new byte[cipher.getOutputSize(text_byte.length)];
        int outOffs = cipher.processBytes(text_byte, 0, text_byte.length, en_byte, 0);
        log("do final encrypt");
        try
        {
            cipher.doFinal(en_byte, outOffs);
        }
        catch (InvalidCipherTextException localCipherException)
        {
        }
        return en_byte;
    }

    private final BlockCipher createCipherEngine()
    {
        AESEngine result = null;
        result = new AESEngine();
        return result;
    }

    private byte[] deriveKey()
    {
        byte[] firstArray = null;

        firstArray = stringToBytes(normalizeImei(imei).trim());
        byte[] firstArrayEightBytes = new byte[16];
        System.arraycopy(firstArray, 0, firstArrayEightBytes, 0, 16);
        firstArrayEightBytes = reverseBits(firstArrayEightBytes);

        byte[] secondArray = stringToBytes(replaceText(serviceId.trim(), "_", ""));

        // do reverse
        byte[] thirdArray = new byte[8];
        System.arraycopy(secondArray, 0, thirdArray, 0, 7);
        thirdArray[7] = thirdArray[0];
        byte[] thirdArrayEightBytes = null;
        thirdArrayEightBytes = reverseBits(thirdArray);

        byte[] mixThirdArray = new byte[16];
        System.arraycopy(thirdArray, 0, mixThirdArray, 0, 8);
        System.arraycopy(thirdArrayEightBytes, 0, mixThirdArray, 8, 8);
        thirdArray = null;
        thirdArrayEightBytes = null;

        firstArrayEightBytes = xorBytes(firstArrayEightBytes, mixThirdArray);
        String activationKey = getActivationKey();
        byte[] keyFromJava = stringToBytes(activationKey);
        byte[] keyFromJavaEightBytes = new byte[16];
        System.arraycopy(keyFromJava, 0, keyFromJavaEightBytes, 0, 16);
        keyFromJava = null;
        keyFromJava = xorBytes(keyFromJavaEightBytes, firstArrayEightBytes);
        return keyFromJava;
    }

    private byte[] xorBytes(byte[] a, byte[] b)
    {
        byte[] result = new byte[a.length];
        if (b.length != a.length)
        {
            return null;
        }
        else
        {
            for (int i = 0; i < a.length; i++)
            {
                result[i] = (byte) (a[i] ^ b[i]);
            }
            return result;
        }
    }
    // DEBUG CODE
    /**
     * Logs message to stdout
     */
    public static final void log(String s)
    {
    	System.out.println(s);
    }

    public final void printBytes(byte[] bytes)
    {
        for (int i = 0; i < bytes.length; i++)
        {
            System.out.println(bytes[i]);
        }
    }
    
    private String getSmsConnectionUrl()
    {
        String smsConnectionUrl = "sms://:" + configLines[4];
        log("regToPush:" + pushRegistered);
        return smsConnectionUrl;
    }

    private String sendSms(String[] messages, String smsConnectionUrl)
    {
        String status = "smsfail";
        MessageConnection conn = null;
        TextMessage msg = null;
        
        for (int i = 0; i < messages.length; i++)
        {
            smsInProgress = true;
            try
            {
                log("set attempt");
                log("smsSendMessage message to be sent:" + messages.length);
                log("noOfSentSMS:" + noOfSentSMS);
                conn = (MessageConnection) Connector.open(smsConnectionUrl);
                msg = (TextMessage)(conn.newMessage(MessageConnection.TEXT_MESSAGE));
                log("smsSendMessage - for message " + i + " message:" + messages[i]);
                log("smsSendMessage - sending message:" + messages[i]);
                log("smsSendMessage - to address:" + smsConnectionUrl);
                
                msg.setAddress(smsConnectionUrl);
                log("setAddress ok:" + smsConnectionUrl);
                msg.setPayloadText(messages[i]);
                log("setPayloadText ok:" + messages[i]);
                
                conn.send(msg);
                log("send ok:" + messages[i]);
                noOfSentSMS = noOfSentSMS + 1;
                writeIntRecord(noOfSentSMS, 2);
                log("noOfSentSMS:" + noOfSentSMS + " i:" + i);

                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch(IOException e) {}
                }
                status = "smsok";
                smsInProgress = false;
                log("message send ok");
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                log("ArrayIndexOutOfBoundsException - smsSendMessage");
                status = "smsfail";
                smsInProgress = false;
            }
            catch (SecurityException e)
            {
                status = "smsfail";
                smsInProgress = false;
                log("message send fail - SecurityException");
                showSendSmsProblemMenu();
                e.printStackTrace();
            }
            catch (IOException e)
            {
                status = "smsfail";
                smsInProgress = false;
                showSendSmsProblemMenu();
                log("message send fail - IOException");
                e.printStackTrace();
            }
            finally
            {
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch(IOException e)
                    {
                         e.printStackTrace();
                    }
                }
                smsInProgress = false;
            }
        }
        smsInProgress = false;
        return status;
    }
    
    public final void notifyIncomingMessage(MessageConnection conn)
    {
        log("notifyIncomingMessage - start");
            
        Message msg = null;

        try
        {
            msg = conn.receive();
            readReceivedCount();
            receivedMessageCount++;
            writeReceivedCount(receivedMessageCount);

            if (msg instanceof BinaryMessage)
            {
                log("get binary message");
                binaryMessage = (BinaryMessage)msg;
                base64Decode(binaryMessage.getPayloadData());
                log("notifyIncomingMessage - binary:" + binaryMessage.getPayloadData().length);
                try
                {
                    log("got message:" + bytesToString(binaryMessage.getPayloadData()));
                    lastMessage = decryptFromBase64(bytesToString(binaryMessage.getPayloadData()).substring(4, 100));
                }
                catch(Exception ex)
                {
                    resendTimer.cancel();
                }                 
            }
            else if (msg instanceof TextMessage)
            {
                log("get text message");
                textMessage = (TextMessage)msg;
                log("get text message:" + textMessage.getPayloadText());
                lastMessage = decryptFromBase64(textMessage.getPayloadText());
                log("notifyIncomingMessage - text:" + textMessage.getPayloadText().length());
                log("notifyIncomingMessage - text:" + textMessage.getPayloadText());
                lastMessage = decryptFromBase64(textMessage.getPayloadText());
            }
            lastMessage = removeUnderscores(lastMessage);
            if (processActivationResponse() && readReceivedCount() == 1)
            {
                showRestartPrompt();
            }
            else
            {
                log("Message received");
            }
        }
        catch(SecurityException e)
        {
            log("SecurityException in notifyIncomingMessage");
        }
        catch(Exception e)
        {
            log("notifyIncomingMessage - Exception" + e.getClass().getName() + ":" + e.getMessage());
        }
        log("notifyIncomingMessage - end");
    }
    
    private void restartApp()
    {
    	if(canExit)
	    {
        	midlet.notifyDestroyed();
       	}
    }

    private boolean registerPushConnections()
    {
        //result whether any push connection is register
        boolean result = false;

        String conn = "sms://:" + configLines[4];
        pushConnections = PushRegistry.listConnections(true);
        if (pushConnections.length != 0)
        {
            //open each connection with pending input and set the listener
            for (int i = pushConnections.length - 1; i >= 0; i--)
            {
                boolean equalToOriginal = pushConnections[i].trim().equals(conn.trim()) ;
                log("check equal to original" + equalToOriginal);
                try
                {
                    MessageConnection connection = (MessageConnection) Connector.open(pushConnections[i]);
                    connection.setMessageListener(this);
                    log("checkPushConnection-push:" + pushConnections[i]);
                    connections.addElement(connection);
                    result = true;
                }
                catch(SecurityException e)
                {
                    result = false;
                }
                catch(IOException e)
                {
                    result = true;
                    log("IOException in checkPushConnection - probably connection open before, check stack trace");
                    e.printStackTrace();
                    log("woken up by push, " + e.getMessage() + " reg other connection");    
                }
            }
        }
        else
        {
            pushConnections = PushRegistry.listConnections(false);
            log("not woken up by sms, number of connections:" + pushConnections.length);
            for (int i = pushConnections.length - 1; i >= 0; i--)
            {
                try
                {
                    MessageConnection connection = (MessageConnection) Connector.open(pushConnections[i]);
                    log("checkPushConnection-non-push:" + pushConnections[i]);
                    connection.setMessageListener(this);
                    connections.addElement(connection);
                    result = true;
                }
                catch(SecurityException e)
                {
                    result = false;
                    log("SecurityException - checkPushConnection");
                }
                catch (IOException e)
                {
                    String messageA = e.getMessage();
                    messageA = messageA.trim().toLowerCase();
                    if (messageA.indexOf("already in use") > -1)
                    {
                        result = true;
                        e.printStackTrace();
                        log("set push = true:" + result + " " + e.getMessage());
                    }
                    else
                    {
                        result = false;
                        e.printStackTrace();
                        log("set push = true:" + result + " " + e.getMessage());
                    }
                }
            }
        }
        log("checkPushConnection push value:" + result);
        return result;
    }

    private byte[] readHttpResponse()
    {
        log("httpReceiveConnection() - start");
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if(null == httpConnection)
        {
        }
        else
        {
            log("read http response");
            try
            {
                is = httpConnection.openInputStream();
                if (is.available() != -1)
                {
                    int ch;
                    while ((ch = is.read()) != -1)
                    {
                        baos.write(ch);
                    }
                }
                String receivedMessage = bytesToString(baos.toByteArray());
                log(receivedMessage);
            }            
            catch(IOException e)
            {
                log("read http response fail");
                e.printStackTrace();
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                        is = null;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        log("close inputstream fail");
                    }
                }
                if (httpConnection != null)
                {
                    try
                    {
                        httpConnection.close();
                    }
                    catch (IOException e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return baos.toByteArray();
    }

    private void openHttpConnection(String[] messages)
    {
        log("httpPublishInboundConnection() - start");
        String url = "http://server.example/smspa2/pa_request2.jsp?" + messages[0];
        OutputStream os = null;
        log("httpPublishInboundConnection() - start");
        try
        {
            if (!url.startsWith("http://"))
            {
                url = "http://" + url;
            }
            log("Connector open");
            httpConnection = (HttpConnection) Connector.open(url);
            log(url);
            log("connector opened");

            log("Set header - start");
            log("set header - end");
            log("set os = hc");
            os = httpConnection.openOutputStream();
         }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(null != os)
            {
                try
                {
                    os.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void scheduleResend()
    {
        log("Set Resend - start");
        resendTimer = new Timer();
        resendTask = new TimerTask()
        {
            public final void run()
            {
                System.out.println("TIMER");
                resendAttempts++;
                log("retry paidFee:" + paidFee + " productPrice:" + productPrice);
                if ((resendAttempts <= 3) && ((paidFee < productPrice) || (paidFee == 0)))
                {
                    log("resendAttampe:" + resendAttempts);
                    showRetryMenu();
                }
                else
                {
                    log("Timer resend cancel");
                    log("resendAttampe:" + resendAttempts);
                    resendTimer.cancel();
                    if (!isActivated())
                    {
                        showActivateProblemMenu();
                    }
                    resendAttempts = 0;
                }
            }
        };
        if(resendAttempts < 3)
        {
            log("Resend attempt:" + resendAttempts);
            resendTimer.schedule(resendTask, refreshTime);
        }
        else
        {
            log("Timer cancel in setResend");
            log("Resend attempt:" + resendAttempts);
            resendAttempts = 0;
            writePasStatus(8001);
            inProgress = false;
            resendTimer.cancel();
        }
        log("Set Resend - end");
    }
    
    private String bytesToString(byte[] bytes)
    {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            int value = 0;
            value = bytes[i];
            chars[i] = (char) value;
        }
        String result = new String(chars);
        return result;
    }

    private byte[] stringToBytes(String source)
    {
        char[] chars = source.toCharArray();
        byte[] result = new byte[chars.length];
        for (int i = 0; i < chars.length; i++)
        {
            int value = 0;
            value = (int) chars[i];
            result[i] = (byte) value;
        }
        return result;
    }

    //START FAST REPLACE
    private String replaceText(String source, String findString, String replaceString)
    {
        String stringA = copyString(source);
        int startPosition = 0;
        int findPosition = 0;
        
        StringBuffer builder = new StringBuffer(stringA);
        findPosition = source.indexOf(findString, 0);
        while (findPosition > -1)
        {
            if (findPosition >= startPosition)
            {
                builder.delete(findPosition, findPosition + findString.length());
                builder.insert(findPosition, replaceString);
                startPosition = findPosition + replaceString.length();
            }
            stringA = builder.toString();
            findPosition = stringA.indexOf(findString, startPosition);
        }
        String result = builder.toString();
        return result;
    }
    private String copyString(String source)
    {
        char[] chars = source.toCharArray();
        char[] charsOut = new char[source.length()];
        for (int i = 0; i < chars.length; i++)
        {
        	charsOut[i] = chars[i];
        }
        String result = new String(charsOut);
        return result;
    }
//END FAST REPLACE
    
    public final void run()
    {
        runProductActivation();
    }

    public final void commandAction(Command c, Displayable d)
    {
        log(
            "Current Menu:" + currentMenu +
            " Button Label:" + c.getLabel());
            if (currentMenu.equals(mainMenu[0]))
            {
                log("MainMenu:" + currentMenu + " ; " + mainMenu[0]);
                log("button:" + c.getLabel() + " ; " + c.getLabel().equals(nextLabel));
            }
            if (currentMenu.equals(onceTncMenu[0]))
            {
                log("showOnceTnCMenu:" + currentMenu + " ; " + onceTncMenu[0]);
            }
            if (currentMenu.equals(sendSmsProblemMenu[0]))
            {
                log("sendSMSProblemMenu:" + currentMenu + " ; " + sendSmsProblemMenu[0]);
            }
            if (currentMenu.equals(inProgressMenu[0]))
            {
                log("inprogressMenu:" + currentMenu + " ; " + inProgressMenu[0]);
            }
            if (currentMenu.equals(activationFailMenu[0]))
            {
                log("activationFailMenu:" + currentMenu + " ; " + activationFailMenu[0]);
            }
            if (currentMenu.equals(tncMenu[0]))
            {
                log("tncMenu:" + currentMenu + " ; " + tncMenu[0]);
            }
            if (currentMenu.equals(activatedMenu[0]))
            {
                log("activatedMenu:" + currentMenu + " ; " + activatedMenu[0]);
            }
            if (currentMenu.equals(warrantyMenu[0]))
            {
                log("warrentyMenu:" + currentMenu + " ; " + warrantyMenu[0]);
            }
            if (currentMenu.equals(helpMenu[0]))
            {
                log("helpMenu:" + currentMenu + " ; " + helpMenu[0]);
            }
            if (currentMenu.equals(activateProblemMenu[0]))
            {
                log("activateProblemMenu:" + currentMenu + " ; " + onceTncMenu[0]);
            }   
            if (currentMenu.equals(notReceiveMenu[0]))
            {
                log("notAbleToReceiveMenu:" + currentMenu + " ; " + notReceiveMenu[0]);
            }
            if (currentMenu.equals(productStatusMenu[0]))
            {
                log("showProductStatusMenu:" + currentMenu + " ; " + productStatusMenu[0]);
            }
            //process commands from main menu
            if (currentMenu.equals(mainMenu[0]))
            {

                List list = (List) display.getCurrent();
                int index = list.getSelectedIndex();
                switch (index)
                {
                    case 0:
                        log("showTnC by main menu");
                        showTermsMenu();
                        break;
                    case 1:
                        showProductStatusMenu();
                        break;
                    case 2:
                        openDirectUrl();
                        break;
                    default:
                        break;
                }
            }
            else if (currentMenu.equals(onceTncMenu[0]))
            //show first time running menu;
            {
                log("show oncetnc menu:" + onceTncMenu[0]);
                if (c.getLabel().equals(nextLabel))
                {
                    writeFirstTimeSeal(8101);
                    log("set first time seal");
                    showTermsMenu();

                }
                else if (c.getLabel().equals(backLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(inProgressMenu[0]))
            {
                log("show inprogress menu");
                if (c.getLabel().equals(backLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(activationFailMenu[0]))
            {
                log("show activation fail menu");
                if (c.getLabel().equals(backLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            //process commands from TNC menu
            else if (currentMenu.equals(tncMenu[0]))
            {
                log("show tnc menu");
                log("is equal to tnc:" + currentMenu.equals(tncMenu[0]));
                log(tncMenu[0]);
                if (c.getLabel().equals(okLabel))
                {
                    if (configLines[21].equals("2.1"))
                    {
                        selectedOption = getCheckboxFlag();
                    }
                    showDoNotCloseMenu();
                    log("isRunThru in command action:" + isRunThru);
                }
                else if (c.getLabel().equals(cancelLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }

            //process commands from Already activated menu
            else if (currentMenu.equals(activatedMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }

            //process commands from warrentyMenu
            else if (currentMenu.equals(warrantyMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    display.setCurrent(parentMenu);
                }
                else if (c.getLabel().equals(cancelLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            
            //process commands from helpMenu
            else if (currentMenu.equals(helpMenu[0]))
            {
                log("helpMenu" + helpMenu[0]);
                log("c.getLabel():" + c.getLabel());
                if (c.getLabel().equals(backLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            
            else if (currentMenu.equals(activateProblemMenu[0]))
            {
                log("activateProblemMenu" + activateProblemMenu[0]);
                log("c.getLabel():" + c.getLabel());
                if (c.getLabel().equals(backLabel))
                {
                    log(activateProblemMenu[0]);
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(notReceiveMenu[0]))
            {
                log("notAbleToReceiveMenu" + notReceiveMenu[0]);
                log("c.getLabel():" + c.getLabel());
                if (c.getLabel().equals(backLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }

            else if (currentMenu.equals(productStatusMenu[0]))
            {
                log("showProductStatusMenu" + productStatusMenu[0]);
                log("c.getLabel():" + c.getLabel());
                if (c.getLabel().equals(backLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }

            else if (currentMenu.equals(sendSmsProblemMenu[0]))
            {
                log("showProductStatusMenu" + sendSmsProblemMenu[0]);
                log("c.getLabel():" + c.getLabel());
                if (c.getLabel().equals(backLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(productMenu[0]))
            {
                log("showProductStatusMenu" + productMenu[0]);
                log("c.getLabel():" + c.getLabel());
                if (c.getLabel().equals(backLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(retryMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    log("retry product activation");
                    //start thread without join
                    synchronized (lock)
                    {
                        Thread activationThread = new Thread(this);
                        activationThread.start();
                    }
                    display.setCurrent(parentMenu);

                }
                else if (c.getLabel().equals(cancelLabel))
                {
                    showActivateProblemMenu();
                }
            }
            else if (currentMenu.equals(retryPromptMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    log("showRestartAppMenu");
                    display.setCurrent(parentMenu);

                }
            }
            else if (currentMenu.equals(doNotCloseMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    log("showDoNotCloseMenu");
                    synchronized (lock)
                    {
                        Thread activationThread = new Thread(this);
                        activationThread.start();
                    }
                }
            }
            else if (currentMenu.equals(holdHangUpMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    log("showHoldHangUpKeyMenu");
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(retryActivationMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    log("retry product activation");
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(activationCodeMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    activateWithInput();
                }
                else if (c.getLabel().equals(cancelLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(pointCardMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    List list = (List) display.getCurrent();
                    int index = list.getSelectedIndex();
                    log(listItems[index].length + ":" + listItems[index][1] + ":selectedIndex:" + index);
                    log("BYPOINTCARD:" + listItems[index][1].equals("BYPOINTCARD"));
                    if(listItems[index][1].equals("BYPOINTCARD"))
                    {
                        showInputPointCardMenu();
                    }
                    else if(listItems[index][1].equals("BYSMS"))
                    {
                        showTermsMenu();
                    }
                    else if(listItems[index][1].equals("BYCODE"))
                    {
                        showInputActivationMenu();
                    }

                }
                else if (c.getLabel().equals(cancelLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(restartMenu[0]))
            {
                if (c.getLabel().equals(restartLabel))
                {
                    log("do restart");
                    restartApp();
                }
            }
            else if (currentMenu.equals(activationRetryMenu[0]))
            {
                if (c.getLabel().equals(closeLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(activationCodeMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    activateWithInput();
                }
                else if (c.getLabel().equals(cancelLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }
            else if (currentMenu.equals(inputPointCardMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    nokiaImei = readEnteredImei();
                    selectedOption = getCheckboxFlag();
                    if (isValidImei(nokiaImei))
                    {
                        showTermsMenu();
                    }
                    else
                    {
                        showRestartPromptMenu();
                    }
                }
                else if (c.getLabel().equals(cancelLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }            
            else if (currentMenu.equals(restartPromptMenu[0]))
            {
                if (c.getLabel().equals(okLabel))
                {
                    display.setCurrent(parentMenu);
                }
            }         
        }

    private String getCheckboxFlag()
    {
        String checkFlag = "N";
        selectedFlags = null;
        selectedFlags = new boolean[choiceGroup.size()];
        choiceGroup.getSelectedFlags(selectedFlags);
        for (int i = 0; i < choiceGroup.size(); i++)
        {
            log("selected:" + i + ":" + selectedFlags[i]);
            if (selectedFlags[i] == true)
            {
                checkFlag = "Y";
            }
        }
        return checkFlag;
    }

    private String readEnteredImei()
    {
        String enteredImeiA = null;
        enteredImeiA = readInputField();
        if ((enteredImeiA == null) || (enteredImeiA.equals("")))
        {
            enteredImeiA = "000000000000000";
        }
        return enteredImeiA;
    }

    private String fillTemplate(String template)
    {
        String result = "";
        result = replaceText(template, KEY_PRODUCTNAME, configLines[8]);
        result = replaceText(result, KEY_PRODUCT_PRICE, productPrice + "");
        result = replaceText(result, KEY_PRODUCT_HOTLINE, hotline);
        result = replaceText(result, LF, "\n");
        return result;
    }

    public final void showTermsMenu()
    {
        timeStamp = readTimeStamp();
        log("timeStamp:" + timeStamp);
        log("REFRESH_TIME:" + refreshTime);
        log("REFRESH_TIME+timeStamp:" + (timeStamp + refreshTime));
        
        if ((System.currentTimeMillis()) > (timeStamp + refreshTime))
        {
            log("inProgress set to false:" + timeStamp + ":" + System.currentTimeMillis());
            writePasStatus(8001);
            inProgress = false;
            timeStamp = writeTimeStamp(System.currentTimeMillis());
        }
        
        Form tnCMenu = null;

        log("showTnC:" + readPasStatus());

        if (parentMenu != null)
        {
            log("parentMenu not null");
            boolean activated = false;
            switch(readPasStatus())
            {
                case 8002:
                    log ("go to activate menu");
                    tnCMenu = new Form(null);
                    Ticker ticker = new Ticker(inProgressMenu[1]);
                    tnCMenu.setTicker(ticker);
                    tnCMenu.append(new StringItem("", inProgressMenu[2]));
                    tnCMenu.addCommand(closeCommand);
                    tnCMenu.setCommandListener(this);
                    log("set form");
                    display.setCurrent(tnCMenu);
                    //set current menu
                    log("set tnc");
                    currentMenu = inProgressMenu[0];
                    break;
                case 8003:
                    log ("go to activate menu");
                    tnCMenu = new Form(activationFailMenu[1]);
                    tnCMenu.append(new StringItem("", activationFailMenu[2]));
                    tnCMenu.addCommand(closeCommand);
                    tnCMenu.setCommandListener(this);
                    log("set form");
                    display.setCurrent(tnCMenu);
                    //set current menu
                    log("set tnc");
                    currentMenu = activationFailMenu[0];
                    break;
                case 8004:
                    log ("go to already activated menu");
                    tnCMenu = new Form(null);
                    ticker = new Ticker(activatedMenu[1]);
                    tnCMenu.setTicker(ticker);
                    tnCMenu.append(new StringItem("", activatedMenu[2]));
                    tnCMenu.addCommand(okCommand);
                    tnCMenu.setCommandListener(this);
                    display.setCurrent(tnCMenu);
                    //set current menu
                    currentMenu = activatedMenu[0];
                    break;
                case 8001:
                    if (readFirstTimeSeal() != 8101)
                    {
                        tnCMenu = new Form(onceTncMenu[1]);
                        String text = fillTemplate(onceTncMenu[2]);
                        tnCMenu.append(new StringItem("", text));
                        tnCMenu.addCommand(nextCommand);
                        tnCMenu.addCommand(closeCommand);
                        tnCMenu.setCommandListener(this);
                        log("this is once tnc:" + onceTncMenu[1]);
                        display.setCurrent(tnCMenu);
                        //set current menu
                        currentMenu = onceTncMenu[0];
                        log("set tnc");
                        break;
                    }
                    else
                    {
                        activated = isActivated();
                        if (!activated)
                        {
                            log ("tnc menu");
                            tnCMenu = new Form(tncMenu[1]);
                            String text = fillTemplate(tncMenu[2]);
                            log(text);
                            log(text);
                            tnCMenu.append(new StringItem("", text));
                            if (configLines[21].equals("2.1"))
                            {
                                choiceGroup = new ChoiceGroup("", Choice.MULTIPLE);
                                choiceGroup.append(tncMenu[5], null);
                                boolean[] flags = new boolean[1];
                                flags[0] = true;
                                choiceGroup.setSelectedFlags(flags);
                                tnCMenu.append(choiceGroup);
                            }
                            tnCMenu.addCommand(okCommand);
                            tnCMenu.addCommand(backCommand);
                            tnCMenu.setCommandListener(this);
                            log("this is tnc" + tncMenu[1]);
                            display.setCurrent(tnCMenu);
                            log("set tnc");
                            //set current menu
                            currentMenu = tncMenu[0];
                            break;
                        }
                        else
                        {
                            if (inProgress)
                            {
                                tnCMenu = new Form(null);
                                ticker = new Ticker(inProgressMenu[1]);
                                tnCMenu.setTicker(ticker);
                                tnCMenu.append(new StringItem("", inProgressMenu[2]));
                                tnCMenu.addCommand(closeCommand);
                                tnCMenu.setCommandListener(this);
                                log("set form");
                                display.setCurrent(tnCMenu);
                                log("set tnc");
                                //set current menu
                                currentMenu = inProgressMenu[0];
                                break;
                            }
                            else
                            {
                                log ("go to already activated menu");
                                tnCMenu = new Form(activatedMenu[1]);
                                tnCMenu.append(new StringItem("", activatedMenu[2]));
                                tnCMenu.addCommand(okCommand);
                                tnCMenu.setCommandListener(this);
                                display.setCurrent(tnCMenu);
                                //set current menu
                                currentMenu = activatedMenu[0];
                                break;
                            }
                        }
                    }                    
            }
        }
    }
    
    private void showWarrantyMenu()
    {
        log("warrentyMenu:" + warrantyMenu[1]);
        Form menu = null;
        if (parentMenu != null)
        {
            switch(readPasStatus())
            {
                case 8004:
                    menu = new Form(activatedMenu[1]);
                    menu.append(new StringItem("", activatedMenu[2]));
                    menu.addCommand(okCommand);
                    menu.setCommandListener(this);
                    display.setCurrent(menu);
                    //set current menu
                    currentMenu = activatedMenu[0];
                    break;
               default:
                   break;
            }
        }
        else
        {
            log("parentMenu is null");
        }
    }
    
    private void showActivateProblemMenu()
    {
        log("activateProblemMenu:" + activateProblemMenu[1]);
        Form activateProblemMenu = null;
        if (parentMenu != null)
        {
            activateProblemMenu = new Form(this.activateProblemMenu[1]);
            String text = fillTemplate(this.activateProblemMenu[2]);
            activateProblemMenu.append(new StringItem("", text));
            activateProblemMenu.addCommand(closeCommand);
            
            activateProblemMenu.setCommandListener(this);
            display.setCurrent(activateProblemMenu);
            //set current menu
            currentMenu = this.activateProblemMenu[0];
        }
        else
        {
            log("parentMenu is null");
        }
        resendAttempts = 0;
        writePasStatus(8001);
        inProgress = false;
    }

    private void showSendSmsProblemMenu()
    {
        log("sendSMSProblemMenu:" + sendSmsProblemMenu[1]);
        Form sendSmsProblemMenu = null;
        if (parentMenu != null)
        {
            sendSmsProblemMenu = new Form(this.sendSmsProblemMenu[1]);
            log("sendSMSProblemMenu:" + this.sendSmsProblemMenu[1]);
            sendSmsProblemMenu.append(new StringItem("", this.sendSmsProblemMenu[2]));
            sendSmsProblemMenu.addCommand(closeCommand);
            sendSmsProblemMenu.setCommandListener(this);
            display.setCurrent(sendSmsProblemMenu);
            //set current menu
            currentMenu = this.sendSmsProblemMenu[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }

    
    public final void showProductStatusMenu()
    {
        log("showProductStatusMenu" + productStatusMenu[1]);
        Form productStatusMenu = null;
        if (parentMenu != null)
        {
            productStatusMenu = new Form(this.productStatusMenu[1]);
            String text;
            String activation = null;
            String[] messages;
            boolean activated = isActivated();
            log("after showProductStatus");
            if(activated)
            {
                activation = "Activated";
            }
            else
            {
                activation = "Not activated";
            }
            activation = fillTemplate(this.productStatusMenu[2]) + ":" + activation;
            
            String messageLog = readMessageLog();
            messages = splitString(messageLog, ",");

            text = activation + "\n" + " Received message: " + "\n";
            
            for(int i = 0; i < messages.length; i++)
            {
                text = text + messages[i] + "\n";
            }
            readPaidFee();
            text = text + "\n" + "Paid fee" + paidFee;
            productStatusMenu.append(new StringItem("", text));
            productStatusMenu.addCommand(closeCommand);
            productStatusMenu.setCommandListener(this);
            display.setCurrent(productStatusMenu);
            //set current menu
            currentMenu = this.productStatusMenu[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }

    private void showRetryMenu()
    {
        log("showRetryMenu:" + retryMenu[1]);
        Form retryMenu = null;
        if (parentMenu != null)
        {
            retryMenu = new Form(this.retryMenu[1]);
            retryMenu.append(new StringItem("", this.retryMenu[2]));
            retryMenu.addCommand(okCommand);
            retryMenu.addCommand(backCommand);
            retryMenu.setCommandListener(this);
            display.setCurrent(retryMenu);
            currentMenu = this.retryMenu[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }

    private void showRetryPromptMenu()
    {
        showSimpleMenu(retryPromptMenu);
    }

    private void showDoNotCloseMenu()
    {
        showSimpleMenu(doNotCloseMenu);
    }

    private void showSimpleMenu(String[] menuStringArray)
    {
        log("showRetryMenu:" + menuStringArray[1]);
        Form menu = null;
        if (parentMenu != null)
        {
            menu = new Form(menuStringArray[1]);
            menu.append(new StringItem("", menuStringArray[2]));
            menu.addCommand(okCommand);
            menu.setCommandListener(this);
            display.setCurrent(menu);
            currentMenu = menuStringArray[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }

    private void showTextInputMenu(String[] menuContent)
    {
        log("showMenuOkTextField:" + menuContent[1]);
        Form menu = null;
        if (parentMenu != null)
        {
            menu = new Form(menuContent[1]);
            StringItem item0 = new StringItem("", menuContent[2]);
            StringItem item1 = new StringItem("", normalizeImei(imei));
            StringItem item2 = new StringItem("", configLines[0]);

            String hintLabel = "";
            String content = "";
            log("set items - ok");
            if ((menuContent.length >= 2) && !(menuContent[3].equals(" ")))
            {
                hintLabel = menuContent[3];
            }

            if (menuContent.length >= 3)
            {
                log("set field - ok:" + menuContent.length + ":" + 3);
                for (int i = 0; i < menuContent.length; i++)
                {
                    log(i + ":" + menuContent[i]);
                }
                if (!menuContent[4].equals(" "))
                {
                    content = menuContent[4];
                }
            }
            log("set field - ok");
            inputField = new TextField(hintLabel, content, 100, TextField.ANY);
            
            menu.append(item0);
            menu.append(item1);
            menu.append(item2);
            menu.append(inputField);
            menu.addCommand(okCommand);
            menu.addCommand(backCommand);
            menu.setCommandListener(this);
            display.setCurrent(menu);
            currentMenu = menuContent[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }

    private void showChoiceInputMenu(String[] menuContent)
    {
        log("showMenuOkTextField:" + menuContent[1]);
        Form menu = null;
        if (parentMenu != null)
        {
            menu = new Form(menuContent[1]);
            StringItem item0 = new StringItem("", menuContent[2]);

            String hintLabel = "";
            String content = "";
            log("set items - ok");
            if ((menuContent.length >= 2) && !(menuContent[3].equals(" ")))
            {
                hintLabel = menuContent[3];
            }

            if (menuContent.length >= 3)
            {
                log("set field - ok:" + menuContent.length + ":" + 3);
                for (int i = 0; i < menuContent.length; i++)
                {
                    log(i + ":" + menuContent[i]);
                }
                if (!menuContent[4].equals(" "))
                {
                    content = menuContent[4];
                }
            }
            if (!(inputValue.equals("")))
            {
                content = inputValue;
            }
            log("set field - ok");
            inputField = new TextField(hintLabel, content, 15, TextField.ANY);
            
            choiceGroup = new ChoiceGroup("", Choice.MULTIPLE);
            choiceGroup.append(menuContent[5], null);
            boolean[] flags = new boolean[1];
            flags[0] = true;
            choiceGroup.setSelectedFlags(flags);
            
            menu.append(item0);
            menu.append(inputField);
            menu.append(choiceGroup);
            
            menu.addCommand(okCommand);
            menu.addCommand(backCommand);
            menu.setCommandListener(this);
            display.setCurrent(menu);
            currentMenu = menuContent[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }
    
    private void showListMenu(String[] menuContent)
    {
        log("showListOkTextField:" + menuContent[1]);
        List listMenu = null;
        if (parentMenu != null)
        {
            listMenu = new List(menuContent[1], List.IMPLICIT);
            log("set field - ok");
            listItems = new String[menuContent.length - 2][2];
            log("listItems.length:" + listItems.length + "menuContent.length:" + menuContent.length);
            for (int i = 2; i < menuContent.length; i++)
            {
                if ((configLines[21].equals("2.0")) && (i > 2))
                {
                    break;
                }
                else
                {
                    log("set field - ok:" + i + ":" + menuContent[i]);
                    listItems[i - 2] = splitString(menuContent[i], ":");
                    log(menuContent[i]);
                    listMenu.append(listItems[i - 2][0], null);
                }
            }
            listMenu.setSelectCommand(null);
            listMenu.addCommand(okCommand);
            listMenu.addCommand(backCommand);
            listMenu.setCommandListener(this);
            display.setCurrent(listMenu);
            currentMenu = menuContent[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }

    private void showRetryCommandMenu(String[] menuContent)
    {
        log("showRetryMenu:" + menuContent[1]);
        Form retryMenu = null;
        if (parentMenu != null)
        {
            retryMenu = new Form(menuContent[1]);
            retryMenu.append(new StringItem("", menuContent[2]));
            retryMenu.addCommand(retryCommand);
            retryMenu.setCommandListener(this);
            display.setCurrent(retryMenu);
            currentMenu = menuContent[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }

    private void showRestartMenu(String[] menuContent)
    {
        log("showMenuRestart:" + menuContent[0]);
        log("Button:" + restartCommand.getLabel());
        Form retryMenu = null;
        if (parentMenu != null)
        {
            retryMenu = new Form(menuContent[1]);
            retryMenu.append(new StringItem("", menuContent[2]));
            retryMenu.addCommand(restartCommand);
            retryMenu.setCommandListener(this);
            display.setCurrent(retryMenu);
            currentMenu = menuContent[0];
        }
        else
        {
            log("parentMenu is null");
        }
    }

    private void showRestartPrompt()
    {
        if (parentMenu != null)
        {
            showRestartMenu(restartMenu);
        }
        else
        {
            log("parentMenu is null");
        }
        resendAttempts = 0;
        writePasStatus(8004);
        inProgress = false;
    }

    private void showRetryActivation()
    {
        if (parentMenu != null)
        {
            showRetryCommandMenu(activationRetryMenu);
        }
        else
        {
            log("parentMenu is null");
        }
        resendAttempts = 0;
        writePasStatus(8001);
        inProgress = false;
    }

    private void activateWithInput()
    {
        String inputActivationCode = null;
        inputActivationCode = readInputField();
        if (inputActivationCode != null)
        {
            boolean result = activateWithCode(inputActivationCode);
            if (result)
            {
                showRestartPrompt();
            }
            else
            {
                showRetryActivation();
            }
        }
    }

    private String readInputField()
    {
        String result = null;
        if (inputField != null)
        {
            result = inputField.getString();
            inputValue = result;
        }
        return result;
    }
    
    public final void showInputActivationMenu()
    {
        log("showInputActivationMenu" + activationCodeMenu[1]);
        showTextInputMenu(activationCodeMenu);
    }
    
    public final void showInputPointCardMenu()
    {
        log("showInputPointCardMenu" + inputPointCardMenu[1]);
        showChoiceInputMenu(inputPointCardMenu);
    }
    
    public final boolean isValidImei(String inputImei)
    {
        boolean valid = true;
        if ((inputImei.length() == 15))
        {
            valid = true;
        }
        else
        {
            valid = false;
        }
        return valid;
    }
    
    public final void showRestartPromptMenu()
    {
        showSimpleMenu(restartPromptMenu);
    }

    public final void openDirectUrl()
    {
        //open the direct url
        String url = configLines[7];
        log("Direct url:" + url);
        try
        {
            midlet.platformRequest(url);
        }
        catch(ConnectionNotFoundException cnfe){}
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void refreshActivation()
    {
        isActivated();
    }

    // the scrambleDigits method does the scrambling
    private String scrambleDigits(String defaultDigits, int predefinedKey)
    {
        int messageKey = 0;
        char[] scrambleTable = null;
        String messageScrambled = "";
        messageKey = predefinedKey % I1;
        if (messageKey >= 9 || messageKey < 0)
        {
            messageKey = 1;
        }
        scrambleTable = charTables[messageKey];
        //test duplicate in scrambleTable
        for (int i = 0; i < scrambleTable.length - 1; i++)
        {
            for (int j = i + 1; j < scrambleTable.length; j++)
            {
                if (i == j)
                {
                    messageKey = 0;
                    scrambleTable = charTables[0];
                }
            }
        }
        char[] defaultDigitsChar = defaultDigits.toCharArray();
        char[] defaultDigitsCharShift = new char[defaultDigitsChar.length];
        //first positions move to the end
        for (int i = 0; i < messageKey; i++)
        {
            defaultDigitsCharShift[defaultDigitsChar.length - (i + 1)] = defaultDigitsChar[i];
        }
        //current postiion - messgeKey
        for (int i = messageKey; i < defaultDigitsChar.length; i++)
        {
            defaultDigitsCharShift[i - messageKey] = defaultDigitsChar[i];
        }
        defaultDigitsChar = defaultDigitsCharShift;
        //replace the digits with string in scrambleTable
        for (int i = 0; i < defaultDigitsChar.length; i++)
        {
            String equivNumberString = "" + defaultDigitsChar[i];
            int equivNumberInt = Integer.parseInt(equivNumberString);
            messageScrambled = messageScrambled + scrambleTable[equivNumberInt];
        }
        scrambleTable = null;
        return messageScrambled;
    }

    public final void shutdown()
    {
        closePushConnections();
        refreshActivation();
    }

    private void closePushConnections()
    {
        MessageConnection conn = null;

        try
        {
            if (connections != null)
            {
                while(!connections.isEmpty())
                {
                    conn = (MessageConnection)connections.firstElement();
                    if (conn != null)
                    {
                        try
                        {
                            conn.setMessageListener(null);
                            conn.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    connections.removeElementAt(0);
                }
            }
        }
        catch(Exception e) { }
    }

    private void loadMagicCode()
    {
        if (configLines.length >= 20)
        {
            configLines[20] = configLines[20].trim();
            if (!configLines[20].equals(""))
            {
                String splitCodes[] = splitString(configLines[20], ";");
                if (splitCodes.length > 1)
                {
                    magicCodeLength = splitCodes.length;
                    try
                    {
                        for (int i = 0; i < splitCodes.length && i < magicCode.length; i++)
                        {
                            magicCode[i] = Integer.parseInt(splitCodes[i]);
                        }
                        magicCodeLoaded = true;
                        magicCodeValid = true;
                    }
                    catch (Exception ex)
                    {
                        magicCodeLoaded = false;
                        magicCodeValid = false;
                    }
                }
            }
        }
    }
        
    private void checkKeySequence()
    {
        boolean correct = true;
        log("checkKeySequence:" + pressedKeyCount);
        System.out.print("magicCode:");
        for (int i = 0; i < magicCode.length; i++)
        {
            System.out.print(magicCode[i] + ",");
        }
        System.out.println("magicCode.length:" + magicCode.length);
        for (int i = 0; i < pressedKeyCount; i++)
        {
            log("magicCode[" + i + "]:" + magicCode[i] + "pressedKeys[" + i + "]" + pressedKeys[i]);
            if (magicCode[i] != pressedKeys[i])
            {
                correct = false;
                pressedKeyCount = 0;
                log("reset:" + pressedKeyCount);
            }
        }
        log("checkKeySequence:" + correct + ":" + pressedKeyCount + ":" + magicCodeLength);
        correct = correct && pressedKeyCount >= magicCodeLength;
        log("checkKeySequence:" + correct + ":" + magicCodeValid + ":" + magicCodeLoaded);
        if (correct && magicCodeValid && magicCodeLoaded)
        {
            log("magic key ok");
            lastMessage = "";
            String simei = normalizeImei(imei);
            lastMessage = lastMessage + simei + ";;;" + "0000";
            processActivationResponse();
            pressedKeyCount = 0;
        }
    }

    private void recordKeyInput(int key)
    {
        if (pressedKeyCount >= 0 && pressedKeyCount < pressedKeys.length)
        {
            pressedKeys[pressedKeyCount] = key;
            pressedKeyCount++;
        }
        else
        {
            pressedKeyCount = 0;
        }
        log("keyInput:" + key);
        checkKeySequence();
    }

    public final void setKeyMapping(int keyCode, int mapKey)
    {
        keyMap[mapKey] = keyCode;
    }

    public final void onKeyPressed(int keyCode)
    {
        int realKey = -1;
        for (int i = 0; i < keyMap.length; i++)
        {
            if (keyCode == keyMap[i])
            {
                realKey = i;
                break;
            }
        }
        if (realKey == -1)
        {
            realKey = keyCode;
        }
        recordKeyInput(realKey);
    }

    public final void showActivationMainMenu()
    {
        for (int i = 0; i < pointCardMenu.length; i++)
        {
            log(pointCardMenu[i]);
        }
        log("showActivationMainMenu");
        if (firstTimeRunning)
        {
            showRetryPromptMenu();
        }
        else if (configLines[21].equals("2.0"))
        {
            showTermsMenu();
        }
        else
        {
            showListMenu(pointCardMenu);
        }
    }
}
