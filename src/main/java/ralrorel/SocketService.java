/*
 * Sends commands to a server over an Android local socket in the reserved namespace and optionally
 * reads back one reply. Each transaction opens a connection, writes one frame, reads the reply and
 * closes the socket again. Outgoing frames are a 4-byte command, a 4-byte little-endian payload
 * length and the payload. Replies are a 4-byte little-endian return code, a 4-byte little-endian
 * length and the data. Socket, streams, the shared buffer buf and the reply fields belong to the
 * instance, so priTransaction is synchronized to keep concurrent calls from interleaving.
 */
package ralrorel;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SocketService {
	
	private static final String TAG = "SocketService";
    private static final boolean LOCAL_DEBUG = false;
    private LocalSocket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private byte[] buf;
    private int retCode;
    private int retLength = 0;
    private String socketAddress;
    
     /**
      * maxDataLength sizes buf, which holds both outgoing payloads and incoming reply data, so it
      * bounds the largest message either way.
      */
     public SocketService(String socketAddress, int maxDataLength) {
        buf = new byte[maxDataLength];
        this.socketAddress = socketAddress;
    }
    
    private void processSocketException(int result) throws IOException{
    	IOExceptionProcess.assertIOException(result);
    }

    /**
     * Reuses an open socket; on failure disconnect clears any partly built state so the next call
     * starts fresh.
     */
    private boolean connect() {
        if (mSocket != null) {
            return true;
        }
        try {
            mSocket = new LocalSocket();
            LocalSocketAddress address = new LocalSocketAddress(socketAddress,
                    LocalSocketAddress.Namespace.RESERVED);
            mSocket.connect(address);
            mIn = mSocket.getInputStream();
            mOut = mSocket.getOutputStream();
            return true;
        } catch (IOException ex) {
            disconnect();
            return false;
        }
    }
    
    /**
     * Each close runs in its own try so a failure in one still lets the others close; nulling the
     * fields makes connect open a new socket next time.
     */
    private void disconnect() {
    	try {
    		if(mSocket!=null) {
    			mSocket.close();
    		}
		} catch (IOException e) {
		}

    	try {
    		if(mIn!=null) {
    			mIn.close();
    		}
		} catch (IOException e) {
		}

    	try {
    		if(mOut!=null) {
        		mOut.close();
    		}
		} catch (IOException e) {
		}
        mSocket = null;
        mIn  = null;
        mOut = null;
    }
    
    /**
     * Loops because a single read may return fewer bytes, e.g. asking for 4 and getting 3 then 1.
     * A result of 0 or -1 (end of stream) or an exception stops the loop, and any short result
     * closes the connection.
     */
    private boolean readBytes(byte buffer[], int len) {
        int off = 0, count;
        if (len < 0)
            return false;
        while (off != len) {
            try {
                count = mIn.read(buffer, off, len - off);
                if (count <= 0) {
                	Log.e(TAG, "read error " + count);
                    break;
                }
                off += count;
            } catch (IOException ex) {
            	Log.e(TAG, "read exception");
                break;
            }
        }
        if (off == len)
            return true;
        disconnect();
        return false;
    }

    private boolean readReply() {
        retLength = 0;
        // first, read the retCode
        if (!readBytes(buf, 4)) {
            return false;
        }
        // Little-endian decode: bytes 01 02 00 00 give 0x0201 = 513.
        retCode = (buf[0] & 0xff) | ((buf[1] & 0xff)<<8) | ((buf[2] & 0xff)<<16) | ((buf[3] & 0xff)<<24);
        
        // second, read the length
        if (!readBytes(buf, 4)) {
            return false;
        }
        int len = (buf[0] & 0xff) | ((buf[1] & 0xff)<<8) | ((buf[2] & 0xff)<<16) | ((buf[3] & 0xff)<<24);
        // Rejects lengths that are negative or larger than buf.length minus 8, e.g. with
        // maxDataLength 1024 at most 1016 bytes of reply data are accepted.
        if (len < 0 || len > buf.length - 8) {
        	Log.e(TAG, "invalid reply length (" + len + ")");
            disconnect();
            return false;
        } else {
            if (!readBytes(buf, len)) {
                return false;
            }
        }
        retLength = len;  // update length only if we successful get all
        return true;
    }
    
    private boolean writeCommand(byte []cmd){
    	int len = cmd.length;
        try {
            // Frames of at least 8 bytes are resent as command, length and exactly the declared
            // payload. Trailing bytes beyond the declared length are dropped. Shorter arrays are
            // written as they are.
            if (len >= 8) {
                byte[] dataLength = new byte[4];
                System.arraycopy(cmd, 4, dataLength, 0, dataLength.length);
                // little-endian data length
                int commandDataLength = (dataLength[0] & 0xff) | ((dataLength[1] & 0xff)<<8)
                        | ((dataLength[2] & 0xff)<<16) | ((dataLength[3] & 0xff)<<24);
                // Returns false without writing or disconnecting, so the retry in priTransaction
                // finds the socket still open and fails the same way, ending in an IOException.
                if (commandDataLength > len - 8)
                    return false;
                System.arraycopy(cmd, 8, buf, 0, commandDataLength);
                mOut.write(cmd, 0, 4);
                mOut.write(dataLength, 0, dataLength.length);
                mOut.write(buf, 0, commandDataLength);
            } else {
            	mOut.write(cmd, 0, len);
            }
            return true;
        } catch (IOException ex) {
        	Log.e(TAG, "write error");
            disconnect();
            return false;
        }
    }
    
    private synchronized SocketResult priTransaction(byte[] cmd, boolean needReply) throws IOException{
    	retCode = 0;
    	SocketResult socketResult = new SocketResult();
    	
        if (!connect()) {
        	Log.e(TAG, "connection failed");
            throw new IOException("Connection to the server failed");
        }

        if (!writeCommand(cmd)) {
            /*
             * If write the command failed, reconnect & retry one more time.
             */
            Log.e(TAG, "write command failed? reconnect!");
            // After an IOException during writing, disconnect has already run, so this connect
            // opens a new socket before the single retry.
            if (!connect() || !writeCommand(cmd)) {
                throw new IOException("Send command to the server failed");
            }
        }

        // Without a reply retCode stays 0 from the reset above, so only the write is checked.
        if (needReply) {
            if (!readReply()) {
                throw new IOException("Get reply from the server failed");
            }

			try{
				socketResult.setData(buf,retLength);
			}catch(IndexOutOfBoundsException e){
				Log.e(TAG, "To copy reply data, but exceed the boundary of an array!");
			}
        }
        // The connection is closed after every completed transaction, so no socket is kept between
        // calls.
        disconnect();
        
        // retCode is stored before it is checked; when processSocketException throws, the caller
        // never receives this result.
        socketResult.retCode = retCode;
        processSocketException(retCode);
        return socketResult;
    }
    
    private SocketResult priExecute(String cmd, boolean needReply) throws IOException{
    	// The string is encoded with the platform default charset and sent as one raw frame.
    	return priTransaction(cmd.getBytes(), needReply);
    }
    
    /**
     * Builds a frame from the first 4 bytes of cmdString followed by the little-endian length and
     * the payload. For example, length 300 becomes bytes 2C 01 00 00. A cmdString encoding to
     * fewer than 4 bytes, or cmdData shorter than cmdDataLength, makes arraycopy throw.
     */
    private byte[] priFillCommand(String cmdString, int cmdDataLength,byte[] cmdData) {
        byte[] cmd = new byte[8 + cmdDataLength];
        System.arraycopy(cmdString.getBytes(), 0, cmd, 0, 4);
        cmd[4] = (byte)(cmdDataLength & 0xFF);
        cmd[5] = (byte)((cmdDataLength >> 8) & 0xFF);
        cmd[6] = (byte)((cmdDataLength >> 16) & 0xFF);
        cmd[7] = (byte)((cmdDataLength >> 24) & 0xFF);
        System.arraycopy(cmdData, 0, cmd, 8, cmdDataLength);
        return cmd;
    }
    
    public SocketResult transaction(byte[] cmd, boolean needReply) throws IOException{
    	return priTransaction(cmd, needReply);
    }
    
    public SocketResult execute(String cmd, boolean needReply) throws IOException{
    	return priExecute(cmd, needReply);
    }
    
    public byte[] fillCommand(String cmdString, int cmdDataLength,byte[] cmdData){
    	return priFillCommand(cmdString, cmdDataLength, cmdData);
    }
}
