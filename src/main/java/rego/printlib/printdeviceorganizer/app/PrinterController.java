/*
 * Drives one printer. connect picks a Bluetooth, Ethernet, USB or serial connection from the shape
 * of the device string, opens it and may run a configured verification exchange. beginLabel then
 * starts a list of raw command chunks and the add methods append parser-built commands.
 * finishPrint appends the label graphic and the end command and hands the list to a sender chosen
 * by the transfer mode. The status, error-code and handshake queries each write a request and
 * compare the reply with expected bytes.
 */
package rego.printlib.printdeviceorganizer.app;

import android.util.Log;

import com.common.util.ByteConverter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import rego.printlib.core.command.CommandParser;
import rego.printlib.core.graphic.LabelGraphic;
import rego.printlib.core.transfer.CommandSender;
import rego.printlib.core.transfer.DefaultSender;
import rego.printlib.core.transfer.DirectSenderV1;
import rego.printlib.core.transfer.DirectSenderV2;
import rego.printlib.export.TransferMode;
import rego.printlib.export.regoPrinter;
import rego.printlib.printdeviceorganizer.interacion.BluetoothPrinter;
import rego.printlib.printdeviceorganizer.interacion.EthernetPrinter;
import rego.printlib.printdeviceorganizer.interacion.PrinterConnection;
import rego.printlib.printdeviceorganizer.interacion.SerialPort;
import rego.printlib.printdeviceorganizer.interacion.UsbPrinter;

public final class PrinterController
{
	/**
	 * Config key passed to PrintConfig and to every CommandParser call.
	 */
	String device;
	/**
	 * beginLabel creates it in graphic mode and clears it otherwise; finishPrint either turns it
	 * into bytes or sends it directly.
	 */
	public LabelGraphic label; 
	private CommandParser oParser;
	private PrintConfig oConfig;
	/**
	 * Raw byte[] chunks in send order. beginLabel creates the list, and the add methods and
	 * finishPrint do nothing until it exists.
	 */
	private ArrayList oCommands;
	/**
	 * When true, finishPrint builds the label with its start sequence once and then clears the
	 * flag.
	 */
	public boolean needsLabelStart = false;

	private PrinterConnection oConnection;
	/**
	 * Set by handshake: 0 when the write failed, 1 when no matching id came back, 2 when the id
	 * matched.
	 */
	private int currentPrinterStatus = 2;

	/**
	 * True when the current label has a height, so finishPrint must add the label end command.
	 */
	private boolean labelMode = false;
	/**
	 * The four id values sent by the last old-version handshake, each in 32..127.
	 */
	private Integer[] randomId;

	/**
	 * Pieces of the last ';'-separated connect argument; stays null when the argument had no ';'.
	 */
	private String[] parts;
	private CommandSender oRenderer = null;
	private String lastPart = null;

	public PrinterController(String device)
	{
		this.device = device;
		this.oConnection = null;
		this.oParser = new CommandParser();
		this.oConfig = new PrintConfig(this);
		this.oCommands = null;
	}
	
	/**
	 * Sends ESC 'v', waits 100 ms and passes only if a 48-byte reply holds the XOR-keyed password
	 * at bytes 38..46. With i = 47, reply byte 46 is compared with key byte 8; with i = 39, byte
	 * 38 is compared with byte 0. Byte 47 is never checked.
	 */
	private boolean verifyV3(String sPassword)
	{
		// rebuilds the shared cipher table
		new BlockCipher();
		byte[] commandreq = { 0x1B, 'v' };
		byte[] myBuffer = new byte[48];
		boolean verifyOk = true;
		byte[] passwordByte = new byte[9];

		// The null test comes first, so parts is read only when lastPart was set, and the two are
		// always set together. A password ending with the device part is refused, e.g.
		// connect("dev;") gives parts ["dev"] because split drops trailing empty strings.
		if (sPassword == null || sPassword.endsWith(this.parts[0]))
			return false;
		else
		{
			byte[] passwordData = ByteConverter.toBytes(sPassword);
			try
			{					
				this.oConnection.write(commandreq, 0, commandreq.length);
				Thread.sleep(100);

				// without a full reply the check fails
				if (oConnection.read(myBuffer, myBuffer.length) != myBuffer.length)
				{
					verifyOk = false;
				}
				else
				{
					// Passwords longer than 9 bytes make xorWithKey throw
					// ArrayIndexOutOfBoundsException, which is caught below as a failure. Shorter
					// ones leave zero bytes that the reply must also contain.
					BlockCipher.xorWithKey(passwordData, passwordByte);

					for( int i = 47; i > 38;i--)
					{ 
						if(myBuffer[i-1] != passwordByte[i-39])
						{
							verifyOk = false;	
							break;
						}
					}
				}
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
				verifyOk = false;
			} catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
				verifyOk = false;
			}	
		}
		return verifyOk;
	}

	/**
	 * Sends a 5-byte request and passes only if the first 12 of the 17 reply bytes equal the
	 * XOR-keyed password, zero-padded to 12 bytes; bytes 12..16 are not checked.
	 */
	private boolean verifyV4(String sPassword)
	{
		boolean verifyOk = true;
		// rebuilds the shared cipher table
		new BlockCipher();
		byte[] commandreq = { 0x1B, '@', 0x1D, (byte) 0x80, 0x01 };
		byte[] myBuffer = new byte[17];
		byte[] passwordByte = new byte[12];

		if (sPassword == null || sPassword.equals(""))
			return false;

		byte[] passwordData = ByteConverter.toBytes(sPassword);

		try
		{
			oConnection.write(commandreq, 0, commandreq.length);
			Thread.sleep(100);

			if (oConnection.read(myBuffer, myBuffer.length) != myBuffer.length)
				return false;

			BlockCipher.xorWithKey(passwordData, passwordByte);
			for( int i = 0; i < passwordByte.length;i++)
			{ 
				if(myBuffer[i] != passwordByte[i])
					return false;
			}

		} catch (InterruptedException e) 
		{
			e.printStackTrace();
			return false;
		} catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
			return false;
		}	

		return verifyOk;
	}

	/**
	 * The 13-byte request is a 5-byte header followed by a time-based challenge encrypted twice.
	 * The printer's 8-byte reply must decrypt twice to the challenge's first four bytes in reverse
	 * order.
	 */
	private boolean verifyV2()
	{
		BlockCipher localIdo = new BlockCipher();
		byte[] commandreq = new byte[13];

		commandreq[0] = 0x1F;
		commandreq[1] = 0x0C;
		commandreq[2] = 0x1D;
		commandreq[3] = 0x2F;
		commandreq[4] = 0x3E;

		// challenge built from the current time, repeated once
		byte[] src = new byte[8];
		long times = System.currentTimeMillis();
		// Takes the low 32 bits of the millisecond clock, most significant byte first.
		src[0] = (byte) ((times >> 24) & 0xFF);
		src[1] = (byte) ((times >> 16) & 0xFF);
		src[2] = (byte) ((times >> 8) & 0xFF);
		src[3] = (byte) (times & 0xFF);
		src[4] = src[0];
		src[5] = src[1];
		src[6] = src[2];
		src[7] = src[3];
		byte[] dst = new byte[8];

		localIdo.encryptBlock(src, dst);
		byte[] dst2 = new byte[8];
		localIdo.encryptBlock(dst, dst2);

		for (int k = 0; k < 8; k++)
		{
			commandreq[k + 5] = dst2[k];
			// The plain challenge is kept in state so it can be compared with the decrypted reply.
			localIdo.state[k] = src[k];
		}

		byte[] myBuffer = new byte[8];
		byte[] mybuff = new byte[256];

		byte byter;
		byte byterecv;

		try
		{
			this.oConnection.clearBuffer(mybuff);

			this.oConnection.write(commandreq, 0, commandreq.length);

			Log.d("REGOLIB", ByteConverter.toDisplayString(commandreq, commandreq.length));

			Thread.sleep(100);

			if (oConnection.read(myBuffer, myBuffer.length) != myBuffer.length)
				return false;

			byte[] oa = new byte[8];
			byte[] ob = new byte[8];
			localIdo.decryptBlock(myBuffer, oa);
			localIdo.decryptBlock(oa, ob);

			// the printer must return the challenge bytes in reverse order
			boolean checkResult = true;
			// With challenge bytes a b c d a b c d, the reply passes when ob[7] = a, ob[6] = b,
			// ob[5] = c and ob[4] = d; ob[0..3] are ignored.
			for (int i = 0; i < 4; i++)
			{
				byter = localIdo.state[i];
				byterecv = ob[(7 - i)];

				if (byter != byterecv)
				{
					checkResult = false;
					break;
				}
			}
			if (checkResult == false)
				return checkResult;
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
			return false;
		} catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
			return false;
		}	
		return true;
	}

	/**
	 * Returns 0 when nothing is open. Otherwise it returns the connection's own result and drops
	 * the connection so later calls see none.
	 */
	public final int close()
	{
		int closeResult = 0;

		if (this.oConnection != null)
		{
			closeResult = this.oConnection.close();
			this.oConnection = null;
		}

		return closeResult;
	}

	/**
	 * Returns 0 when no connection was built here or verification failed; otherwise it returns the
	 * value open gave. Verification runs only when open returned exactly 1.
	 */
	public final int connect(String deviceSerial)
	{
		int connectResult = 0;

		// "addr;secret" connects to addr and keeps secret in lastPart for the v3 and v4 password
		// checks; with more pieces only the first and the last are used.
		if (deviceSerial.contains(";"))
		{
			this.parts = deviceSerial.split(";");
			deviceSerial = this.parts[0];
			this.lastPart = this.parts[(this.parts.length - 1)];
		}

		// 0 = bluetooth, 1 = ethernet (a.b.c.d:port), 2 = usb, 3 = serial
		int deviceType = 0;

		// The tests run in this order, so "/dev/ttyUSB0" counts as serial although it contains
		// "USB".
		if ((deviceSerial.contains("/dev")) || (deviceSerial.contains("/DEV")))
			deviceType = 3;
		else if ((deviceSerial.contains("usb")) || (deviceSerial.contains("USB")))
			deviceType = 2;
		else
		{
			int dotCount = 0;
			int colonCount = 0;
			for (int i = 0; i < deviceSerial.length(); i++)
			{
				if (deviceSerial.charAt(i) == '.')
					dotCount++;
				if (deviceSerial.charAt(i) == ':')
					colonCount++;
			}
			if ((dotCount == 3) && (colonCount == 1))
				deviceType = 1;
		}

		// A type whose interface the configuration does not list creates no connection here.
		switch (deviceType)
		{
		case 1:
			if (this.oConfig.hasInterface("ethernet"))
				this.oConnection = new EthernetPrinter();
			break;
		case 2:
			if (this.oConfig.hasInterface("usb"))
				this.oConnection = new UsbPrinter();
			
			break;
		case 3:
			if (this.oConfig.hasInterface("serial"))
				this.oConnection = new SerialPort();
			break;
		case 0:
			if (this.oConfig.hasInterface("bluetooth"))
				this.oConnection = new BluetoothPrinter();
			break;
		default:
			this.oConnection = null;
			break;
		}
		if ((this.oConnection != null) && (
				(connectResult = this.oConnection.open(deviceSerial)) == 1))
		{
			if (this.oConfig.hasCheck("v2"))
			{
				// v2 and v4 are skipped once regoPrinter.verify is true, and a passing v2 check
				// sets it; v3 runs on every connect.
				if (!regoPrinter.verify)
				{
					if (verifyV2())
						regoPrinter.verify = true;
					else
					{
						this.oConnection.close();
						return 0;
					}
				}
			} else if (this.oConfig.hasCheck("v3")) {
				if (!verifyV3(this.lastPart))
				{
					this.oConnection.close();
					return 0; 
				}
			}
			else if (this.oConfig.hasCheck("v4"))
			{
				if (!regoPrinter.verify)
				{
					if (!verifyV4(this.lastPart))
					{
						this.oConnection.close();
						return 0; 
					}
				}
			}
		}
		return connectResult;
	}

	/**
	 * Returns 1 when the parser built bytes and they were queued, else 0; nothing is sent before
	 * finishPrint.
	 */
	public final int addCommand(String commandId, ArrayList printData, String extensionParam)
	{
		// commands go into the list that beginLabel starts
		if ((this.oConnection == null) || (this.oCommands == null))
			return 0;

		if (commandId != null)
		{
			byte[] commandBytes = this.oParser.buildListCommand(this.device, commandId, printData, extensionParam);

			if (commandBytes != null)
			{
				this.oCommands.add(commandBytes);

				return 1;
			}
		}
		return 0;
	}

	public final int addFormattedCommand(String commandId, Integer[] extensionParams1, String extensionParam2, String extensionParam3)
	{
		if ((this.oConnection == null) || (this.oCommands == null))
			return 0;

		if (commandId != null)
		{
			byte[] commandBytes = this.oParser.buildCommand(this.device, commandId, extensionParams1, extensionParam2, extensionParam3);

			if (commandBytes != null)
			{
				this.oCommands.add(commandBytes);

				return 1;
			}
		}

		return 0;
	}


	/**
	 * Queues a page start with each value split into a low and a high byte, e.g. startX 300 gives
	 * 44 and 1, and width 576 gives 64 and 2. Unlike the other add methods it needs no connection,
	 * and it returns 1 even when the parser built nothing.
	 */
	public final int addPageSize(int width, int height, int startX, int startY)
	{
		if(((height == 0)|(width ==0)) || (this.oCommands == null))
			return 0;

		// every value is sent as low byte, high byte
		int startXLow = startX % 256;
		int startXHigh = (startX == 0?0:startX / 256);
		int startYLow = startY % 256;
		Integer[] pageParams = { 
				startXLow, 
				startXHigh, 
				startYLow, 
				(startY != 0 ? startY / 256:0), 
				width % 256, 
				width / 256, 
				height % 256, 
				height / 256 };
		byte[] commandBytes = this.oParser.buildCommand(this.device, "labelstartpage", pageParams, null, null);

		if (commandBytes != null)
		{
			this.oCommands.add(commandBytes);
		}

		return 1;
	}

	/**
	 * Returns 0 without sending when no label was begun or the connection is closed; otherwise 1
	 * if the chosen sender's send(0) returned nonzero. The sender is kept for checkRenderStatus.
	 */
	public final int finishPrint(TransferMode renderType)
	{
		if ((this.oCommands == null) || (this.oConnection == null) || (!this.oConnection.isConnected()))
			return 0;

		int labelType = 1;

		byte[] labelBytes = null;

		if (this.label != null)
		{
			// The first version found in this order wins; with none, type 1 stays.
			if (this.oConfig.hasGraphics("v1"))
				labelType = 1;
			else if (this.oConfig.hasGraphics("v2"))
				labelType = 2;
			else if (this.oConfig.hasGraphics("v3"))
				labelType = 3;
			else if (this.oConfig.hasGraphics("v4"))
				labelType = 4;
			else if (this.oConfig.hasGraphics("v5"))
				labelType = 5;
			else if (this.oConfig.hasGraphics("v6"))
				labelType = 6;
			else if (this.oConfig.hasGraphics("v9")) {
				labelType = 9;
			}

			// The start-sequence build takes priority even for type 5. Otherwise type 5 writes the
			// graphic straight to the connection and queues nothing.
			if (needsLabelStart)
			{
				labelBytes = this.label.buildWithStart(labelType);
				needsLabelStart = false;
			} 
			else if(labelType == 5)
				this.label.sendDirect(this.oConnection, renderType.getCode());
			else
				labelBytes = this.label
				.build(labelType);


			if (labelBytes != null)
				this.oCommands.add(labelBytes);
		}

		// Only a label begun with a height gets the end command.
		byte[] labelEndBytes = this.oParser.buildCommand(this.device, "labelend", null, null, null);
		if ((this.labelMode) && (labelEndBytes != null))
			this.oCommands.add(labelEndBytes);
		switch(renderType)
		{
		case TM_DT_V1:
			this.oRenderer= new DirectSenderV1(oConnection, oCommands);
			break;
		case TM_DT_V2:
			this.oRenderer= new DirectSenderV2(oConnection, oCommands);
			break;
		case TM_NONE:
		default:
			this.oRenderer= new DefaultSender(oConnection, oCommands);
			break;
		}

		return ((this.oRenderer.send(0) != 0)?1:0);
	}

	/**
	 * With newVersion false, it sends an "id" command carrying four random values and waits for
	 * them to come back. With true, it only waits for the id from the last old-version call, and
	 * returns 1 if there was none.
	 */
	public final int handshake(boolean newVersion, int waitTime)
	{
		byte[] buffer = new byte[14];
		byte[] dataBuffer = new byte[14];

		if (!newVersion)
		{
			
			Random random = new Random();
			int randomIdPart1 = random.nextInt(96) + 32;
			int randomIdPart2 = random.nextInt(96) + 32;
			int randomIdPart3 = random.nextInt(96) + 32;
			int randomIdPart4 = random.nextInt(96) + 32;

			if (this.oConnection == null)
				return 1;

			this.randomId = new Integer[] { randomIdPart1, randomIdPart2, randomIdPart3, randomIdPart4 };

			byte[] commandBytes = this.oParser.buildCommand(this.device, "id", this.randomId, null, null);

			if (commandBytes != null)
			{
				this.currentPrinterStatus = this.oConnection.write(commandBytes, 0, commandBytes.length);

				// A failed write ends the handshake at once with status 0.
				if (this.currentPrinterStatus <= 0)
				{
					this.currentPrinterStatus = 0;

					return this.currentPrinterStatus;
				}
			}
		}
		// without an old-version handshake no id has been sent, so none can come back
		if (this.randomId == null)
			return 1;
		// received bytes are collected as decimal text and searched for the expected id
		String expectedId = "5534" + this.randomId[0] + this.randomId[1] + this.randomId[2] + this.randomId[3];
		String receivedText = "";

		int totalRead = 0;

		// Polls every 500 ms, waitTime / 500 times, e.g. 3000 gives six polls; below 500 there are
		// no polls and the result is 1. An interruption records 4, but the final return overwrites
		// it.
		for (int i = 0; i < waitTime / 500; i++)
		{
			try
			{
				Thread.sleep(500);
			} catch (InterruptedException e)
			{
				this.currentPrinterStatus = 4;
			}

			int readResult = this.oConnection.read(buffer, buffer.length);
			int j = 0;
			if (readResult != 0)
				for (int k = totalRead; k < totalRead + readResult; k++)
				{
					// dataBuffer keeps the first 14 bytes; receivedText holds them all
					if (k < dataBuffer.length)
						dataBuffer[k] = buffer[j];
					receivedText = receivedText + buffer[j];
					j++;
				}
			totalRead += readResult;

			// The id is searched for only once more than 6 bytes have arrived.
			if(totalRead > 6)
			{
				if (receivedText.contains(expectedId))
				{
					this.currentPrinterStatus = 2;
					return this.currentPrinterStatus;
				}
    		}
		}

		this.currentPrinterStatus = 1;
		return this.currentPrinterStatus;
	}

	/**
	 * Creates the command list on first use and appends to it afterwards. Height 0 selects text
	 * mode. Otherwise graphic mode queues the text start and creates a LabelGraphic, and page mode
	 * queues a page start built as in addPageSize. Always returns 1.
	 */
	public final int beginLabel(boolean graphicMode, int width, int height, int startX, int startY)
	{
		this.label = null;
		if (this.oCommands == null)
			this.oCommands = new ArrayList();

		if (height == 0)
		{
			this.labelMode = false;
			byte[] commandBytes = this.oParser.buildCommand(this.device, "labelstartascii", null, null, null);
			if (commandBytes != null)
				this.oCommands.add(commandBytes);
		}
		else
		{
			this.labelMode = true;
			if (graphicMode)
			{
				byte[] commandBytes = this.oParser.buildCommand(this.device, "labelstartascii", null, null, null);
				if (commandBytes != null)
					this.oCommands.add(commandBytes);

				// stretch factors are configured as "x,y"
				float stretchX = 1.0F;
				float stretchY;
				if (this.oConfig.stretch != null)
				{
					String[] factors = this.oConfig.stretch.split(",");
					stretchX = Float.parseFloat(factors[0]);
					stretchY = Float.parseFloat(factors[1]);
				}
				else
					stretchY = 1.0F;
				this.label = LabelGraphic.create(width, height, stretchX, stretchY);
			}
			else
			{
				Integer[] pageParams = { startX % 256, startX / 256, startY % 256, startY / 256, width % 256, width / 256, height % 256, height / 256 };
				byte[] commandBytes = this.oParser.buildCommand(this.device, "labelstartpage", pageParams, null, null);
				if (commandBytes != null)
					this.oCommands.add(commandBytes);
			}
		}
		return 1;
	}

	/**
	 * Sends three fixed blocks. The replies to the first two are read only for logging, and the
	 * reply to the third carries the code. Returns 1 without a connection or without a reply of at
	 * least 7 bytes.
	 */
	public final int readErrorCode()
	{
		if (this.oConnection == null)
			return 0x1;

		byte[] dataRecv = new byte[256];
		this.oConnection.clearBuffer(dataRecv);

		byte[] sendBlockSerialNumber = {0x1D,0x1A,0x1B,0x1C,0x1D,0x4D,0x4F,0x44,0x45,0x00};
		byte[] sendBlockGetSerialNumber = {0x1D,(byte) 0x84,0x02};
		byte[] sendBlockGetCode = {0x1D,0x1A,0x1B,0x1C,0x1D,0x4D,0x4F,0x44,0x45,0x02};

		byte[] idBuff = new byte[] { 0x31, 0x31, 0x36, 0x30, 0x30, 0x30, 0x00 };

		int written = 0;

		try
		{
			written = this.oConnection.write(sendBlockSerialNumber, 0, sendBlockSerialNumber.length);
			this.oConnection.read(dataRecv, 10);
			Log.d("read", new String(dataRecv,"gb2312") + "-----clearRecv1");
			
			written = this.oConnection.write(sendBlockGetSerialNumber, 0, sendBlockGetSerialNumber.length);
			this.oConnection.read(dataRecv, 5);
			Log.d("read", new String(dataRecv,"gb2312") + "-----clearRecv2");
			written = this.oConnection.write(sendBlockGetCode, 0, sendBlockGetCode.length);

		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		

		// written holds the result of the last write that ran.
		if (written > 0)
		{
			byte[] dataRecv2 = new byte[15 + idBuff.length];

			int received = this.oConnection.read(dataRecv2, dataRecv2.length);

			if (received >= idBuff.length)
			{
				Log.d("read", received + "-----iRet");

				// compares the tail of the reply; only a mismatch at index 5 is an error code
				for (int k = idBuff.length - 1; k >= 0; k--)
				{
					received--;
					if ((idBuff[k] != dataRecv2[received])&&(k==5))
						return  dataRecv2[received];
				}

				return 0;
			}
		}
		return 1;
	}

	/**
	 * Reads as many bytes as the expected status reply has. It returns 3 if any byte differs from
	 * the expected one and is 0x72, 0 for any other full reply, and 1 when there is no connection,
	 * no command or a short reply.
	 */
	public final int readPrinterStatus()
	{
		if (this.oConnection == null)
			return 0x1;
		byte[] dataRecv = new byte[256];
		this.oConnection.clearBuffer(dataRecv);
		byte[] dataSend = this.oParser.buildCommand(this.device, "status", null, null, null);
		byte[] idBuff = this.oParser.buildCommand(this.device, "statusreply", null, null, null);
		if ((dataSend != null) && (idBuff != null))
		{
			byte[] dataRecv2 = new byte[idBuff.length];

			int written = this.oConnection.write(dataSend, 0, dataSend.length);

			if (written > 0)
			{
				int received = this.oConnection.read(dataRecv2, dataRecv2.length);

				if (received >= dataRecv2.length)
				{
					Log.d("read", dataRecv2[0] + "-----dataRecv[0]");

					for (int k = 0; k < idBuff.length; k++)
					{
						if ((idBuff[k] != dataRecv2[k])&&(dataRecv2[k] == 0x72))
							return  3;
					}

					return 0;
				}
			}
		}
		return 1;
	}

	/**
	 * Has no null check, so calling it before a successful connect throws NullPointerException.
	 */
	public final int write(byte[] writeBuffer, int byteOffset, int byteCount)
	{
		return this.oConnection.write(writeBuffer, byteOffset, byteCount);
	}

	/**
	 * Makes timeOut / 10 read attempts with no pause of its own, each asking only for the bytes
	 * still missing. For example, a 10-byte buffer holding 4 bytes asks for 6 and places them at
	 * index 4. Stops early when the buffer is full.
	 */
	public final int readAll(byte[] readBuffer, long timeOut)
	{
		if (this.oConnection == null)
			return 0;

		int bytesRead = 0;
		byte[] part = new byte[readBuffer.length];

		for (int i = 0; i < timeOut / 10L; i++)
		{
			// each part asks for what is still missing and is placed after what came before
			int partRead = this.oConnection.read(part, readBuffer.length - bytesRead);
			System.arraycopy(part, 0, readBuffer, bytesRead, partRead);
			bytesRead += partRead;

			if (bytesRead == readBuffer.length)
				break;
		}

		return bytesRead;
	}

	/**
	 * Calls send(0) again on the sender from the last finishPrint, which must have run first.
	 */
	public final int checkRenderStatus()
	{
		return ((this.oRenderer.send(0) != 0)?1:0);
	}
}
