/*
 * Fetches an MP3 stream on its own thread, from a local file when one exists for the URL or else
 * over HTTP with a byte Range, and cuts it into frames for a consumer. run() reads 1024-byte
 * blocks, passes them through the SoundTouch filter and queues them in the DataTank, while
 * getFrame() drains that tank into a local buffer and searches it for frame headers. A frame is
 * handed out only once three consecutive headers parse, which locks the stream. Both sides share
 * contentPosition and contentLength to decide end of stream, and run() uses the SoundTouch filter
 * on each full block, so setSoundTouch is expected before start.
 */
package com.av3715.player.bookplayer;

import com.av3715.player.storage.BookDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class MP3Frames extends Thread {

	/**
	 * Only the first 16 bytes are used: each byte read from a local file is XORed with the entry
	 * at index (file offset & 15).
	 */
	public static byte[] padding="d f/g1#\u0419[Q,.>/1d".getBytes();

	/**
	 * Bytes between pos and buffered are unread; the rest is free or already consumed.
	 */
	byte[] buf=new byte[256*1024];
	int buffered=0;
	InputStream in=null;
	int pos=0;
	/**
	 * Unread bytes getFrame tries to hold before parsing; raised to the span a header check needs,
	 * and set to at least 157 once locked.
	 */
	int min_buffer_size=320;
	/**
	 * Filled by run() with io(block, n) and drained by getFrame() with io(readChunk,
	 * -min_buffer_size).
	 */
	public DataTank data=new DataTank(1024*1024);
	byte[] readChunk=new byte[1024*16];
	/**
	 * Absolute file offset of the next byte to read; setting it to contentLength is how every path
	 * stops the reader.
	 */
	long contentPosition=0;
	long initContentPosition;
	/**
	 * Absolute end offset, or Long.MAX_VALUE when the server gives no length.
	 */
	long contentLength=0;
	long startTM;
	String url;
	MediaEventsListener mediaEventsListener=null;
	AudioFormat audioFormat=null;
	boolean prepared=false;
	int errors_count=0;
	boolean EOF=false;
	boolean ERROR=false;
	boolean streamLocked;
	volatile boolean working=false;
	SoundTouch st=null;
	String sessionID=null;
	String rate="?";
	boolean LOCAL=false;
	/**
	 * Bytes skipped in a row without a sync; above 1024 the stream is ended.
	 */
	int badLength=0;

	/**
	 * Rounds the start offset down to a multiple of 512 before the thread starts, e.g. 1300
	 * becomes 1024.
	 */
	void start(String url,long startFrom,MediaEventsListener mediaEventsListener){
		this.url=url;
		contentPosition=startFrom;
		//align to 512 bytes
		startFrom=(startFrom/512)*512;
		contentPosition=startFrom;
		initContentPosition=startFrom;
		this.mediaEventsListener=mediaEventsListener;
		streamLocked=false;
		startTM=System.currentTimeMillis();
		start();
	}
	
	void setSoundTouch(SoundTouch st){
		this.st=st;
	}
	
	/**
	 * With bb null it only probes: a locked frame sets audioFormat and returns its length without
	 * consuming it. With bb it copies the frame into bb and advances pos. Returns 0 when no frame
	 * is ready yet or at end of stream, where it sets EOF.
	 */
	public int getFrame(ByteBuffer bb){
		if(in==null)return 0;
		// Forces at least one pull from the tank per call, even when enough bytes are already
		// buffered.
		boolean first=true;
		
		do{

			//vacuum buffer
			if(pos>buf.length-9*1024){
				Logger.d(TAG, "vacuuming buffer");
				// Shifting the unread tail to index 0 keeps room for refills once pos is within 9
				// KB of the end.
				System.arraycopy(buf, pos, buf, 0, buffered-pos);
				buffered-=pos;
				pos=0;
			}
	
			while((first||buffered-pos<min_buffer_size)
					&&(buffered+min_buffer_size)<buf.length){
				
				int i=data.io(null,0);
				// Pulls only while bytes remain to download or the tank still holds data.
				if(contentPosition<contentLength || i>0){
					i=data.io(this.readChunk, -min_buffer_size);
				}
				else break;
				
				first=false;
				
				// A probe returns instead of waiting; a consumer sleeps 16 ms and retries.
				if(i==0){
					if(contentPosition<contentLength || data.io(null,0)>0){
						//don't expect
						if(bb==null)return 0;
						try{
							Thread.sleep(16);
						}catch(Exception e){
							Logger.d(TAG, "wait for new data exception");
							e.printStackTrace();
							return 0;
						}
					}
					else break;
				}
				else if(i>0){
					System.arraycopy(this.readChunk, 0, buf	, buffered, i);
					buffered=buffered+i;
				}
			}
			
			// Four bytes are needed to read a header.
			if(buffered-pos<=4){
				int i=-data.io(null,0);
				if(contentPosition>=contentLength && i==0)
				{
					EOF=true;
				}
				return 0;
			}
			
			int frame_l=MP3Frame.frameSize(buf, pos);
			if(frame_l>0){
				// Before lock, 4 extra bytes are needed to check the next header, e.g. a 417-byte
				// frame at pos 0 needs 421 buffered; raising min_buffer_size and continuing makes
				// the loop refill.
				if( frame_l + (streamLocked?0:4) + pos > buffered)  {
					Logger.d(TAG, "not enough data to check 2");
					if(bb==null)return 0;
					if(contentPosition>=contentLength && data.io(null,0)==0){
						if(data.io(null, 0)==0 && contentPosition>=contentLength)
						{
							EOF=true;
						}
						return 0;
					}
					min_buffer_size=frame_l + (streamLocked?0:4);
					continue;
				}
				else
					{
					if(!streamLocked)
					{
						//需要最后一帧，周围必须要有邻居
						int frame_n=MP3Frame.frameSize(buf, pos + frame_l);
						// On failure streamLocked stays false, so control falls to the one-byte
						// resync below.
						if(frame_n<=0){
							Logger.d(TAG, "getFrame check 2 fail (local buffer: "+
								(buffered-pos)+", offset: "+pos+", contentPosition: "+contentPosition+", contentLength: "+contentLength+", http buffer: "+data.io(null, 0)+")");
							//检查失败
						}
						else {
							Logger.d(TAG, "check 2 ok");
							// A third header must also fit before the stream can lock.
							if( frame_l + frame_n + 4 + pos > buffered)  {
								Logger.d(TAG, "not enough data to check 3");
								if(bb==null)return 0;
								if(contentPosition>=contentLength && data.io(null, 0)==0){
									if(data.io(null,0)==0 && contentPosition>=contentLength)
									{
										//下载完毕
										EOF=true;
									}
									return 0;
								}
								min_buffer_size=frame_l + frame_n + 4;
								continue;
							}
							else //data len ok
							{
								int frame_nn=MP3Frame.frameSize(buf, pos + frame_l + frame_n);
								if( frame_nn <=0)
								{
									Logger.d(TAG, "getFrame check 3 fail");
									//数据错误，检查失败
								}
								else {
									//最后一帧的校验已经通过，锁定mp3帧列队
									Logger.d(TAG, "Lock mp3stream (bytes used: "+(contentPosition-initContentPosition)+", time used: "+(System.currentTimeMillis()-startTM)+"ms, contentPosition: "+contentPosition+"bytes)");
									streamLocked=true;
									badLength=0;
									// For example, a 417-byte frame sets 418, and a 100-byte frame
									// gets the floor of 157.
									if((min_buffer_size=frame_l+1)<157)min_buffer_size=157;
								}
							}
						}
					}
					
					if(streamLocked)
					{
						// A probe leaves pos unchanged so the same frame is returned to the first
						// real read.
						if(bb!=null){
							bb.put(buf, pos, frame_l);
							pos+=frame_l;
						}
						else {
							Logger.d(TAG, "frame detected ("+frame_l+" bytes)");
							audioFormat=MP3Frame.getFormat(buf, pos);
							// A zero sample rate counts as not ready yet.
							if(audioFormat.sample_rate==0)
								return 0;
						}

						return frame_l;
					}						
				}
			}
			// Resync: drop the lock and slide forward one byte to look for a header.
			streamLocked=false;
			//bad frame
			pos++;
			badLength++;
			if(badLength>1024){
				Logger.w(TAG, "looks like stream bad (8192 bytes without sync). Insert EOF");
				EOF=true;
				return 0;
			}
		}while(buffered-pos>=4);
		
		
		return 0;
	}
	
	String ID="";
	String TAG="MP3Frames";
	
	/**
	 * Uses the local file when it exists, otherwise an HTTP GET; returns false on any exception or
	 * on a status other than 200 or 206.
	 */
	private boolean Connect(){
		try{

			File f=BookDownloader.uri2file(url,null);
			if(f.exists()){
				Logger.w(TAG, "Using local file");
				contentLength=f.length();
				in=new FileInputStream(f);
				// Starts local reads at the same offset a Range request would.
				if(contentPosition>0)in.skip(contentPosition);
				LOCAL=true;
				return true;
			}
			
			LOCAL=false;
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 9000);
			HttpConnectionParams.setSoTimeout(httpParameters, 9000);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
	        HttpGet request = new HttpGet(url);		        
	        Logger.d(TAG,"Connect to "+url+"...");
	        // Lets a reconnect resume at contentPosition.
	        request.setHeader("Range", "bytes=" + contentPosition + "-");
	        if(sessionID!=null){
	        	Logger.d(TAG, "set session id to "+sessionID);
	        	request.setHeader("Cookie", "android=true;tempo="+rate+";dosessionid="+sessionID);
	        }
	        HttpResponse response = client.execute(request);		        
	        if (response!= null) {
				 Logger.d(TAG,"getContent");   
				 // An error page is no audio; 200 is the whole file, whose start is skipped below.
				 int status=response.getStatusLine().getStatusCode();
				 if(status!=200&&status!=206)return false;
				 // The entity length is what remains after the Range offset, e.g. offset 1024 and
				 // 9000 bytes sent give 10024. With no length given, the stream runs to its end.
				 long length=response.getEntity().getContentLength();
				 contentLength=length<0?Long.MAX_VALUE:length+(status==206?contentPosition:0);
				 in=response.getEntity().getContent();
				 if(status==200&&contentPosition>0)in.skip(contentPosition);
				 return true;
			}
			else{
				Logger.e(TAG, "Response is null");
				return false;
			}
		}
		catch(Exception e){
			// Marking the content as fully read makes run() stop rather than retry.
			if(e instanceof InterruptedException){
				Logger.d(TAG, "Connection interrupted");
				contentPosition=contentLength;
			}
			Logger.e(TAG, "connection error");
			e.printStackTrace();
			return false;
		}
	}

	private boolean firstGetFrame=true;	
	@Override
	public void run(){
		working=true;
		byte[] block=new byte[1024];
		int blockFill=0;
		long lastTick=System.currentTimeMillis();
		long lastIOTime=lastTick;
		while(true){
			try{
				// A prepared stream with nothing left to read is not reopened.
				if(working&&!ERROR&&(!prepared||contentPosition<contentLength)&&!isInterrupted()){
					if(!Connect()){
						// Failed connects retry once per second; after 30 s with no successful I/O
						// it sets ERROR and calls onError.
						if(System.currentTimeMillis()-lastIOTime>=30000){
							Logger.d(TAG, "No IO on 30 seconds - emit ERROR");
							ERROR=true;
							if(mediaEventsListener!=null)mediaEventsListener.onError(null);
							contentPosition=contentLength;
						}
						else sleep(1000);
						continue;
					}
					
					lastIOTime=System.currentTimeMillis();
				}
				if(ERROR)break;
				Logger.d(TAG,"Connected to "+url+" (contentLength: "+contentLength+", contentPosition: "+contentPosition);
				while(true){
					if(!working)break;
					if(contentPosition>=contentLength)break;
					if(isInterrupted())break;
					if(in==null)break;
					// Waits while the tank has 1024 bytes or less free, so reading never outruns
					// the consumer.
					if(data.freeSpace()>1024){
						int i=-1;
						try{
							i=in.read(block, blockFill, 1024-blockFill);
							if(i>0){
								if(LOCAL){
									for(int j=0;j<i;j++)
									{
										block[blockFill+j]=(byte)((block[blockFill+j]^padding[(int)((contentPosition+j)&15)])&0xFF);
									}
								}
								contentPosition+=i;
								blockFill+=i;
								
								int n=512;
								
								// Full blocks are filtered whole; a short block keeps filling
								// until the stream ends, and then only its first 512 bytes are
								// filtered when it holds at least 512.
								if(blockFill==1024){
									st.streamFilter(block, blockFill);
								}
								else{
									//keep filling the block until it is full or the stream ends
									if(contentLength-contentPosition>0)continue;
									if(blockFill>=n)st.streamFilter(block, n);
								}

								// The whole block is queued, including any unfiltered tail.
								data.io(block, blockFill);
								
								try{
									lastIOTime=System.currentTimeMillis();

									// Probes after each block until the first frame is found, so
									// onPrepared fires once.
									if(!prepared&&getFrame(null)>0){
											Logger.d(TAG, "MP3Frames prepared (bytes used: "+(contentPosition-initContentPosition)+", time used: "+(System.currentTimeMillis()-startTM)+"ms)");

											prepared=true;
											if(mediaEventsListener!=null)
											mediaEventsListener.onPrepared(null);
									}
								}finally{
									// Resets the block even if the probe throws.
									blockFill=0;
								}
							}
							// EOF is set here only when no frame was ever found; a prepared stream
							// leaves EOF to getFrame.
							if(i<=0||contentPosition>=contentLength){
								if(!prepared)EOF=true;
								Logger.d(TAG, "EndOfFile detected");
								if(mediaEventsListener!=null)mediaEventsListener.onEOF(null);
								contentPosition=contentLength;
								break;
							}
						}catch(Exception e){
							if(e instanceof InterruptedException){
								Logger.d(TAG, "Connection interrupted");
								contentPosition=contentLength;
							}
							else{
								Logger.d(TAG, "Exception");
								e.printStackTrace();
								
							}
							// Dropping the stream ends the inner loop; contentPosition holds only
							// bytes actually read, so the outer loop reconnects from there.
							try{in.close();}catch(Exception closeException){
								if(closeException instanceof InterruptedException || closeException instanceof InterruptedIOException){
									Logger.d(TAG, "InputStream close interrupted");
								}
								contentPosition=contentLength;
							}
							in=null;
							break;
						}
						
						if(System.currentTimeMillis()-lastTick>=1000){
							lastTick=System.currentTimeMillis();
						}
					}
					else sleep(16);
				}
			}catch(Exception e){
                if(e instanceof InterruptedException||e instanceof InterruptedIOException){
                        contentPosition=contentLength;
                }
                else {
                        Logger.e(TAG, "mainloop exception");
                        e.printStackTrace();
                }
			}
			if(!working||contentPosition>=contentLength||isInterrupted())break;
		}
			// Marks the download finished so getFrame can report EOF once the buffers are empty.
			contentPosition=contentLength;
			// The listener still hears about the end when no frame was found and EOF is not yet
			// set.
			if(!prepared&&!EOF){
				EOF=true;
				if(mediaEventsListener!=null)mediaEventsListener.onEOF(null);
			}
			Logger.d(TAG, "runout");
	}
	
	private void logBufferInfo(){
		int localBuffer=data.io(null, 0);
		String sizeText="";
		// For example, 20000 bytes gives "19Kb".
		if(localBuffer>9*1024*1024)sizeText=(localBuffer/1024/1024)+"Mb";
		else if(localBuffer>9*1024)sizeText=(localBuffer/1024)+"Kb";
		else sizeText=localBuffer+" bytes";
		
		Logger.d(TAG, "Buffered: "+sizeText+", contentPosition: "+contentPosition+", contentLength: "+contentLength);
	}

	public AudioFormat getFormat(){return this.audioFormat;};
	
	public void setSessionIDandRate(String sessionID,String rate){
		this.sessionID=sessionID;
		this.rate=rate;
	}
	
	/**
	 * run() checks working between reads, so fetching stops after the current read.
	 */
	public void stopFetch(){
		working=false;
	};

	public void setID(String ID){
		this.ID=ID;
		TAG="MP3Frames ["+ID+"]";
	};

	/**
	 * True only after Connect found a local file.
	 */
	public boolean isDownloaded(){
		return LOCAL;
	}
	
}
