/*
 * Wraps another okhttp RequestBody, keeping its content type and length, and counts bytes as they
 * are written so upload progress can be posted to the main thread. The listener given to the
 * constructor must be an UploadProgressListener, because the sink casts it to that type on each
 * write.
 */
package app.util;

import android.os.Handler;

import app.call.audio.ListenerNotifier;
import app.call.audio.UploadProgressListener;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
	
	  public RequestBody body;	  
	  public ProgressListener listener;
	  public ProgressSink sink;
	  
	  public interface ProgressListener {
	  }
	  
	    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
	  	 this.body = body;
	  	 this.listener = listener;
	    }

	  @Override
	  public MediaType contentType() {
	    return body.contentType();
	  }

	  @Override
	  public long contentLength() {
		
		// A failure to read the length is printed and reported as -1.
		try {
			return body.contentLength();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	  }
	  
	  @Override public void writeTo(BufferedSink sink) throws IOException {
	    // A new ProgressSink is made for each writeTo call, so the byte count starts at 0 every
	    // time the body is written.
	    this.sink = new ProgressSink(sink);
	    BufferedSink bufferedSink = Okio.buffer(this.sink);
	    
	    body.writeTo(bufferedSink);
	   
	    // Flushing pushes the bytes still buffered through the ProgressSink before writeTo
	    // returns.
	    bufferedSink.flush();
	  }

  	  // Counts written bytes and posts the progress in percent to the main thread
  	  public final class ProgressSink extends ForwardingSink {

  		  public long bytesWritten = 0;

  		  public ProgressSink(Sink delegate) {
  			  super(delegate);
  		  }
	    
	    @Override public void write(Buffer source, long byteCount) throws IOException {
	      super.write(source, byteCount);	      
	      bytesWritten += byteCount;	      
	      
	      final ProgressListener listener = ProgressRequestBody.this.listener;
	      // contentLength is asked again on every write. Example: 500 of 2000 bytes written gives
	      // 25.
	      int progress = (int) (bytesWritten * 100.0f / ProgressRequestBody.this.contentLength());
	      
	      UploadProgressListener binding = (UploadProgressListener) listener;
	      new Handler(binding.owner.context.getMainLooper()).post(new ListenerNotifier(binding, progress));
	      
	    }	    
	    
	  } 
}
