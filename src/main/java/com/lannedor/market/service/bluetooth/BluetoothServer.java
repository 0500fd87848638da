/*
 * Receives one file at a time over a Bluetooth RFCOMM server socket and saves it as a download.
 * listenForFile starts a single ListenForFileTask thread. That thread accepts connections in turn
 * and reads a name field, a ten-character size field and a JSON info block into a DownloadInfo. It
 * then pulls the file body in 50 KB chunks by exchanging integer signals with the sender, writing
 * to the path given by DownloadPathController. Events go to an OnFileReceiveListener wrapped in
 * OnFileReceiveListenerUI, which posts each callback to the main looper. The listenForFileTask
 * field is the shared state: it is non-null while listening.
 */
package com.lannedor.market.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lannedor.market.download.DownloadInfo;
import com.lannedor.market.download.DownloadPathController;
import com.lannedor.market.util.MiscUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothServer {
	
	static final String LOG_TAG="Cando2";
	
	/**
	 * Shared instance; the task field lives on the instance, so callers must go through this one
	 * to see the same listening state.
	 */
	public static BluetoothServer Instance=new BluetoothServer();
	
	ListenForFileTask listenForFileTask;
	
	/**
	 * A call while a task already exists is ignored, including its listener; use
	 * setReceivingListener to swap listeners on the running task.
	 */
	public void listenForFile(OnFileReceiveListener listener){
		if(listenForFileTask==null){
			listenForFileTask=new ListenForFileTask(new OnFileReceiveListenerUI(listener));
			listenForFileTask.start();
		}
	}
	
	/**
	 * Closing the server socket makes a blocked accept throw, and because receivingFile is then
	 * false the worker loop exits. The field is cleared even if closing throws, so listenForFile
	 * can start again.
	 */
	public void stopListeningForFile(){
		if(listenForFileTask!=null){
			try{
				listenForFileTask.stopListeningAndCloseSocket();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				listenForFileTask=null;
			}
		}
	}
	
	public boolean isListeningForFile(){
		return listenForFileTask!=null;
	}

	/**
	 * Has no effect when nothing is listening; otherwise the new listener is used from the
	 * worker's next callback on.
	 */
	public void setReceivingListener(OnFileReceiveListener listener) {
		if(listenForFileTask!=null){
			listenForFileTask.listener=new OnFileReceiveListenerUI(listener);
		}
	}

	static class ListenForFileTask extends Thread {
		
		BluetoothServerSocket mServerSocket;
		/**
		 * cancelListening is only checked at the top of each accept loop. receivingFile tells the
		 * catch block whether a failure came during a transfer, which keeps listening, or from
		 * accept, which stops.
		 */
		boolean cancelListening=false;
		boolean receivingFile=false;
		OnFileReceiveListener listener;
		
		
		public ListenForFileTask(OnFileReceiveListener listener) {
			this.listener=listener;
		}
		

		@Override
		public void run() {
			
			BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
			
			try{
				// If this fails, mServerSocket stays null, the loop is skipped and the thread
				// ends.
				mServerSocket = adapter.listenUsingRfcommWithServiceRecord("AppBluetooth", UUID.fromString("00009807-0000-1000-8000-00805F9B34FB"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			while(mServerSocket!=null){
				receivingFile=false;
				if( this.cancelListening ) break;
				BluetoothSocket socket=null;
				BufferedOutputStream apkOutput=null;
				DownloadInfo downloadInfo=null;
				try {
					Log.i(BluetoothServer.LOG_TAG, "Bluetooth: Starting Accept...");
					socket = mServerSocket.accept();
					if(socket!=null){
						receivingFile=true;
						InputStream in = socket.getInputStream();
						OutputStream out=socket.getOutputStream();
						DataOutputStream dataOut = new DataOutputStream(out);
						Log.i(BluetoothServer.LOG_TAG, "Get input stream from socket");
						// The name is only logged.
						String str=MiscUtil.readString(in, 256);
						Log.i(BluetoothServer.LOG_TAG, "Application name="+str);
						str= MiscUtil.readString(in, 10);
						// A non-numeric size field throws NumberFormatException. The catch block
						// closes the socket, and listening continues because receivingFile is
						// already true.
						int infoFileSize=Integer.parseInt(str);
						Log.i(BluetoothServer.LOG_TAG, "Info file size="+infoFileSize);
						ByteArrayOutputStream infoStream=null;
						// A size of zero or less means no info block. downloadInfo then stays
						// null, the listener gets onDownloadInfoPrepared(null), and the connection
						// is closed without reading a body.
						if(infoFileSize>0){
							infoStream=new ByteArrayOutputStream();
							int copied=MiscUtil.copyStream(in, infoStream, infoFileSize, 256);
							Log.i(BluetoothServer.LOG_TAG, "Read "+copied+" bytes as info file");
						}
						
						if(infoStream!=null && infoStream.size()>0){
							downloadInfo=new DownloadInfo();
							downloadInfo.fromJSON(infoStream.toString());
							downloadInfo.saveAsTemp();
							Log.i(BluetoothServer.LOG_TAG, "Info file saved");
						}
						
						if(listener!=null) listener.onDownloadInfoPrepared(downloadInfo);
						
						if(downloadInfo!=null){
							String fileName = DownloadPathController.Instance.getDownloadFilename(downloadInfo);
							// Opened with append false, so an existing file at that path is
							// overwritten.
							apkOutput=new BufferedOutputStream(new FileOutputStream(fileName, false));
							Log.i(BluetoothServer.LOG_TAG, "Apk file name="+fileName+" - "+(apkOutput==null?"null":"opened"));
							
							if(listener!=null) listener.onDownloadStarted(downloadInfo);
							
							// For example, a filesize of 120000 bytes is requested as chunks of
							// 51200, 51200 and 17600 bytes.
							int dataSize=50*1024;
							
							long remainingSize=downloadInfo.filesize;
							byte[] buffer=new byte[dataSize];
							// Request each chunk with 1001, ask for a resend with 1002 when it arrives incomplete
							while(remainingSize>0){
								Log.i(BluetoothServer.LOG_TAG, "Sent \"Send\" Signal");
								dataOut.writeInt(1001);
								long needSize= Math.min(dataSize, remainingSize);

								while(true){
								
									Log.i(BluetoothServer.LOG_TAG, "Waiting for data...");
									int count=0;
									// Polls for up to 100 × 100 ms, about ten seconds, for data to
									// appear. It falls through even if none arrived, and the
									// blocking read below then waits.
									while(count<100 && in.available()<=0 ){
										Thread.sleep(100);
										count++;
									}
									
									Log.i(BluetoothServer.LOG_TAG, "Reading  data...");
									
									int totalRead=0;
									while(totalRead<needSize){
										int b = in.read();
										// End of stream stops the chunk early, which leads to a
										// resend request below.
										if(b==-1) break;
										buffer[totalRead]=(byte)b;
										totalRead++;
									}
									
									// Any bytes beyond needSize that are already buffered are
									// discarded, so each chunk is cut to exactly needSize bytes.
									while(in.available()>0){
										in.skip(1);
									}
									
									Log.i(BluetoothServer.LOG_TAG, "Read "+totalRead+" bytes.");
									
									// Only a complete chunk is written. After a resend, the next
									// attempt refills buffer from index 0.
									if(totalRead==needSize){
										apkOutput.write(buffer,0,totalRead);
										remainingSize-=needSize;
										break;
									}else{
										Log.i(BluetoothServer.LOG_TAG, "Sent \"Resend\" Signal");
										dataOut.writeInt(1002);
									}
									
								}
							}
							
							
							// Sync with 12345 and take whatever the sender still has pending
							do{
								Log.i(BluetoothServer.LOG_TAG, "Waiting...");
								Thread.sleep(1000);
								
								dataOut.writeInt(12345);
								Log.i(BluetoothServer.LOG_TAG, "Sent Sync Signal");
								
								Log.i(BluetoothServer.LOG_TAG, "Receiving Section...");
								// On reaching this loop remainingSize is already zero or below, so
								// its body runs once. It appends to the file whatever bytes are
								// already available after the one-second pause.
								int totalRead=0;
								
								boolean endOfStream=false;
								while(in.available()>0){
									int b = in.read();
									if(b==-1){
										endOfStream=true;
										break;
									}
									apkOutput.write(b);
									totalRead++;
								}
								
								Log.i(BluetoothServer.LOG_TAG, "Section Finished. TotalRead="+totalRead);
								
								if(endOfStream) break;
								
								remainingSize-=totalRead;
							}while(remainingSize>0);
							
							Log.i(BluetoothServer.LOG_TAG, "Waiting For Finish...");
							Thread.sleep(3000);

							dataOut.writeInt(54321);
							Log.i(BluetoothServer.LOG_TAG, "Sent Finish Sync Signal");
							
							apkOutput.flush();
							// The stream is closed and set to null before onDownloadFinished, so a
							// later exception in this pass cannot delete the finished file.
							apkOutput.close();
							apkOutput=null;
							if(listener!=null) listener.onDownloadFinished(downloadInfo);
							// Clearing downloadInfo keeps the catch block from reporting failure
							// for a download that was already reported finished.
							downloadInfo=null;
							
						}
						
						out.close();
						in.close();
						socket.close();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					if(apkOutput!=null){
						try{
							apkOutput.close();
						}catch(Exception ce){
							ce.printStackTrace();
						}
						// apkOutput is only non-null once downloadInfo is set, so the partial
						// file's path can be derived again here.
						new File(DownloadPathController.Instance.getDownloadFilename(downloadInfo)).delete();
					}
					if(downloadInfo!=null && listener!=null) listener.onDownloadFailed(downloadInfo);
					if(socket!=null){
						try{
							socket.close();
						}catch(Exception ce){
							ce.printStackTrace();
						}
					}
					// A failure outside a transfer, such as accept throwing after
					// stopListeningAndCloseSocket, ends the loop and the thread.
					if(!receivingFile) break;
				}

			}
			receivingFile=false;
			try {
				mServerSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Sets the flag only; a thread blocked in accept does not notice it until a connection is
		 * handled.
		 */
		public void stopListening(){
			this.cancelListening=true;
		}

		public void stopListeningAndCloseSocket() {
			this.cancelListening=true;
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}

	}

	/**
	 * All callbacks are empty, so subclasses override only the events they need.
	 */
	public static class OnFileReceiveListener {

		public void onDownloadInfoPrepared(DownloadInfo download) {
		}

		public void onDownloadStarted(DownloadInfo download) {
		}

		public void onDownloadProgress(DownloadInfo download, int percent) {
		}

		public void onDownloadFinished(DownloadInfo download) {
		}

		public void onDownloadFailed(DownloadInfo download) {
		}

	}

	/**
	 * Forwards each event to the wrapped listener by posting it to the main thread's Handler.
	 * Callbacks therefore run asynchronously and in the order they were posted.
	 */
	static class OnFileReceiveListenerUI extends OnFileReceiveListener {
		OnFileReceiveListener listener;
		Handler handler=new Handler(Looper.getMainLooper());
		
		public OnFileReceiveListenerUI(OnFileReceiveListener listener) {
			this.listener=listener;
		}

		@Override
		public void onDownloadInfoPrepared(final DownloadInfo download) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onDownloadInfoPrepared(download);
					
				}
			});
		}

		@Override
		public void onDownloadStarted(final DownloadInfo download) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onDownloadStarted(download);
					
				}
			});
		}

		@Override
		public void onDownloadProgress(final DownloadInfo download, final int percent) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onDownloadProgress(download, percent);
					
				}
			});
		}

		@Override
		public void onDownloadFinished(final DownloadInfo download) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onDownloadFinished(download);
					
				}
			});
		}

		@Override
		public void onDownloadFailed(final DownloadInfo download) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onDownloadFailed(download);
					
				}
			});
		}
		

	}

}
