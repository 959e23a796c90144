package app.util;

import android.os.Handler;

import app.call.audio.ListenerNotifier;
import app.call.audio.TaskBinding;

import h.c0;
import h.u;

import i.f_2;
import i.g_2;
import i.j_2;
import i.r;
import i.w;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressRequestBody extends c0 {
	
	  public c0 body;	  
	  public ProgressListener listener;
	  public ProgressSink sink;
	  
	  public interface ProgressListener {
	  }
	  
	    public ProgressRequestBody(c0 body, ProgressListener listener) {
	  	 this.body = body;
	  	 this.listener = listener;
	    }

	  @Override
	  public u b() {
	    return body.b();
	  }

	  @Override
	  public long a() {
		
		try {
			return body.a();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	  }
	  
	  @Override public void d(g_2 sink) throws FileNotFoundException {
	    this.sink = new ProgressSink(sink);
	    r bufferedSink = new r(this.sink);
	    
	    body.d(bufferedSink);
	   
	    bufferedSink.flush();
	  }

  	  // Counts written bytes and posts the progress in percent to the main thread
  	  public final class ProgressSink extends j_2 {

  		  public long bytesWritten = 0;

  		  public ProgressSink(w delegate) {
  			  super(delegate);
  		  }
	    
	    @Override public void g(f_2 source, long byteCount) {
	      super.g(source, byteCount);	      
	      bytesWritten += byteCount;	      
	      
	      final ProgressListener listener = ProgressRequestBody.this.listener;
	      int progress = (int) (bytesWritten * 100.0f / ProgressRequestBody.this.a());
	      
	      TaskBinding binding = (TaskBinding) listener;
	      new Handler(binding.owner.context.getMainLooper()).post(new ListenerNotifier(binding, progress));
	      
	    }	    
	    
	  } 
}
