/*
 * Static helpers for an Android audio app built on the BA framework: converting samples between
 * bytes, shorts, floats and doubles, resampling, measuring levels and dB gains, and reading and
 * writing 16-bit PCM WAV files. Other helpers convert and validate Maidenhead grid locators, name
 * USB, Bluetooth and audio devices and key codes, fetch UTC time over NTP, download files over
 * HTTP, and draw bitmaps such as a compressor curve. The class keeps no mutable state of its own,
 * so its methods can be called in any order, and the Android-facing ones use a BA object only for
 * its context. WAV output runs from saveAudioDataToWave through convertFloatToPCM into
 * writeWaveFileHeader for a new file, or into updateDataSize for an appended one. Both of those
 * use the little-endian writers.
 */
package ro.lanbelio.prxtx4lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.TextView;

import anywheresoftware.b4a.BA;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The BA.ShortName annotation exposes this class to the BA host under the name Utils. Most members
 * are static, but interpolate, subarray, activateMediaButton, validateLocator and formatLocator
 * need an instance.
 */
@BA.ShortName("Utils")
public class Utils {
	/**
	 * Pseudo device id that getAudioDeviceName answers with "CAT Audio" after its AudioManager
	 * null test and before any device scan.
	 */
	public static final int USDX = -2;

	/**
	 * Numeric codes for USB device categories; getUSBdeviceType reports its category as a string
	 * rather than as one of these values.
	 */
	public static final int USB_OTHERS =0;
	public static final int USB_AUDIO=1;
	public static final int USB_SERIAL=2;
	
	/**
	 * Value of pi used by generateTone; upsample uses Math.PI instead.
	 */
	private final static double PI=3.141592653589793; 


/**
 * Sends one NTP client request over UDP and returns only the UTC time of day as "HH:mm:ss",
 * without the date. Every failure is printed and turned into the string "Error fetching time",
 * including no reply within the 5 second receive timeout. Callers must therefore compare against
 * that text rather than catch an exception.
 */
public static String accurateUTCTime()
{
   try {
        // The 48-byte buffer serves as both the request and the response, so the reply overwrites
        // the request bytes in place.
        byte[] ntpMessage = new byte[48];
        ntpMessage[0] = (byte) 0b11100011;  // Mode = 3 (Client), Version = 4

        // try-with-resources closes the socket on every path, including the timeout exception
        // caught below.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);

            // Use a well-known NTP server
            InetAddress address = InetAddress.getByName(System.getProperty("prxtx.ntp.host", "time.google.com"));
            // The host comes from the system property prxtx.ntp.host, with a built-in default.
            // prxtx.ntp.port falls back to 123 when it is unset or not a valid integer.
            DatagramPacket request = new DatagramPacket(ntpMessage, ntpMessage.length, address, Integer.getInteger("prxtx.ntp.port", 123));
            socket.send(request);

            // Receive response
            DatagramPacket response = new DatagramPacket(ntpMessage, ntpMessage.length);
            // Blocks until a datagram arrives or the 5000 ms timeout elapses, which throws
            // SocketTimeoutException into the outer catch.
            socket.receive(response);

            // Extract transmit timestamp (bytes 40-43)
            long seconds = ((long) ntpMessage[40] & 0xFF) << 24 |
                           ((long) ntpMessage[41] & 0xFF) << 16 |
                           ((long) ntpMessage[42] & 0xFF) << 8  |
                           ((long) ntpMessage[43] & 0xFF);

            // Convert NTP time to Unix time (NTP epoch starts in 1900)
            long unixTime = seconds - 2208988800L;

            // Format time
            Instant instant = Instant.ofEpochSecond(unixTime);
            // Only the 32-bit seconds field was read, with each byte masked to avoid sign
            // extension. The fraction in bytes 44 to 47 is ignored, so the time is truncated to
            // the whole second before formatting.
            String utcTime = DateTimeFormatter.ofPattern("HH:mm:ss")
                                              .withZone(ZoneId.of("UTC"))
                                              .format(instant);

            return utcTime;

        }
    } catch (Exception e) {
        e.printStackTrace();
        return "Error fetching time";
    }
}

/**
 * Reads the first two bytes as an unsigned little-endian value and reinterprets it as two's
 * complement of width bitsPerSample. With 16 bits, bytes {0xFF, 0xFF} give 65535, which exceeds
 * 32767, so the result is 65535 - 65536 = -1; bytes {0x00, 0x40} give 16384 unchanged. Only two
 * bytes are read, so a width above 16 never produces a negative result.
 */
public static int littleEndian2(byte[] samples,int bitsPerSample)
{
  int out=samples[0]&0xff |(samples[1]&0xff)<<8;
  if (out>Math.pow(2,bitsPerSample-1)-1) out=(int)(-1*Math.pow(2,bitsPerSample) +out);
  return out;
}
/**
 * Same as littleEndian2 but with samples[0] as the high byte: {0xFF, 0xFE} with 16 bits gives
 * 65534 - 65536 = -2.
 */
public static int bigEndian2(byte[] samples,int bitsPerSample)
{
  int out=samples[1]&0xff |(samples[0]&0xff)<<8;
  if (out>Math.pow(2,bitsPerSample-1)-1) out=(int)(-1*Math.pow(2,bitsPerSample) +out);
  return out;
}

/**
 * Fills out with values in [-1, 1) from 16-bit little-endian samples, dividing each by 32768. The
 * stride per output value is 2 bytes when is8bit is true and 4 bytes otherwise. Only the first two
 * bytes at each offset are read, so in 4-byte mode the second 16-bit word of each frame is
 * skipped. input must reach index stride * (out.length - 1) + 1.
 */
public static void getDoublesFromBytes(double[] out,byte[] input,boolean is8bit)
 
{ 

  byte[] toread;
  for (int i=0;i<out.length;++i) {
    // 2 bytes per sample in 8 bit mode, 4 bytes otherwise
    int offset=(is8bit?2:4)*i;
    toread=new byte[]{input[offset],input[offset+1]};
    // -32768 maps to -1.0 and 32767 maps to about 0.99997.
    out[i]=littleEndian2(toread,16)  /Math.pow(2,16-1);
  }
   
 }

  /**
   * Clamps the first sampleCount values of out to [-1, 1] in place, so the caller's array is
   * modified, then writes each one as a 16-bit little-endian sample into buffer. With is8bit true
   * each sample takes 4 bytes, otherwise 2, so buffer needs 4 or 2 times sampleCount bytes.
   */
  public static void getBytesFromDoubles(double[] out,int sampleCount,boolean is8bit,byte[] buffer )
  { int is,i,j=0;
     int amp=32767;
      for (i=0;i<sampleCount;++i) {
           // out is between -1...1
        
        out[i]=Math.min(1.0,Math.max(-1.0,out[i]));
        // Maps [-1, 1] onto [-32768, 32767]. 1.0 gives round(65535) - 32768 = 32767. 0.0 gives
        // round(32767.5) = 32768, minus 32768, which is 0. -1.0 gives 0 - 32768 = -32768.
        is=(int) Math.round((out[i]+1)*(amp+0.5))-amp-1;
     
        buffer[j+0]=(byte) ( is & 0xFF);
        buffer[j+1]=(byte) ((is >> 8) & 0xff);
        if (is8bit) {
          // the same sample is written twice
          buffer[j+2]=buffer[j+0];
          buffer[j+3]=buffer[j+1];
          j+=4;
        } else {
          j+=2;
        }
      }
  }
  /**
   * Converts the first bytesWritten values of out to unsigned 8-bit samples, one byte each,
   * clamping out in place. The mapping is round((x + 1) * 127.5): -1 gives 0, 0 gives round(127.5)
   * = 128, and 1 gives 255.
   */
  public static void get8bitsFromDoubles(double[] out,int bytesWritten,boolean is8bit,byte[] buffer )
  {
      int i,is;
      int width=256;
      for (i=0;i<bytesWritten;++i) {
         out[i]=Math.min(1.0,Math.max(-1.0,out[i]));
         is=(int) Math.round((out[i]+1)*((width-1)/2.0));
         buffer[i]=(byte)(is &0xff  );
      }

 
  }
  
  /**
   * One step of an exponential moving average: data * (1 - 1/range) + newdata / range. With data
   * 10, newdata 20 and range 4 the result is 10 - 2.5 + 5 = 12.5. A range of 0, or any input that
   * makes the result NaN or infinite, resets the average to 0 rather than carrying the bad value
   * forward.
   */
  public static double smooth(double data,double newdata,int range)
  {   
	double ret=data-data/range+newdata/range;
	if (Double.isNaN(ret)) ret=0;
	if (Double.isInfinite(ret)) ret=0; 
    return ret;
  }
  

  /**
   * Linearly resamples sourceArray to targetSize entries, with the last output pinned to the last
   * source value. For example, {0, 10} resampled to size 3 uses positions 0 and 0.5 plus the
   * pinned end, giving {0, 5, 10}. Fractional results are truncated toward zero by the short cast.
   */
  public short[] interpolate(short[] sourceArray, int targetSize) {
   
        short[] targetArray = new short[targetSize];
        int sourceSize = sourceArray.length;

        for (int i = 0; i < targetSize-1; i++) {
             
            // i * (sourceSize - 1) / (targetSize - 1) spreads the outputs evenly over the source,
            // so index targetSize - 1 would land exactly on the last source entry. The loop stops
            // one short of it because lowerIndex + 1 would then run past the array.
            double relativePosition = (double) i * (sourceSize - 1) / (targetSize - 1);
            int lowerIndex = (int) relativePosition;
            double fraction = relativePosition - lowerIndex;

            double interpolatedValue = (1 - fraction) * sourceArray[lowerIndex] + fraction * sourceArray[lowerIndex + 1];
            targetArray[i] = (short) interpolatedValue;
        }
        // The final slot is filled here instead of in the loop. When either size is 0 the guard
        // leaves the target array as allocated.
        if (sourceSize > 0 && targetSize > 0) targetArray[targetSize - 1] = sourceArray[sourceSize - 1];

        return targetArray;
    }


  /**
   * Maps val between minVal and maxVal to an offset from 0 to side, inverted so that maxVal gives
   * 0 and minVal gives side. For example, min 0, max 100, val 25 and side 200 give 200 * 75/100 =
   * 150. Equal bounds return 0 instead of dividing by zero, and values outside the range give
   * results outside 0..side.
   */
  public static int getRatioPosition(double minVal,double maxVal,double val,int side) {
   double  d=0;
   if (maxVal!=minVal) d=side*  ((maxVal-val)/(maxVal-minVal)); 
   return (int)Math.round(d);
  }
  
  /**
   * Parses date with the SimpleDateFormat pattern format and returns epoch milliseconds, using the
   * default time zone. A parse failure is only printed; the Calendar keeps its initial value, so
   * the current time is returned. An invalid pattern throws IllegalArgumentException from the
   * constructor.
   */
  public static long getTicks(String date,String format)
  {
    SimpleDateFormat  sdf = new SimpleDateFormat(format);
    Calendar cal =Calendar.getInstance();
    try {
        cal.setTime(sdf.parse(date));
    } catch (ParseException e) {
        e.printStackTrace();
    }
    return cal.getTimeInMillis();
  
  }

	
	
/**
 * Copies data[startIndex, endIndex) into a new array, clamping startIndex up to 0 and endIndex
 * down to data.length. Empty or inverted ranges return a zero-length array, and null data returns
 * null. For example, data of length 5 with (-2, 3) copies indexes 0 to 2.
 */
public byte[] subarray(byte[] data,int startIndex, int endIndex)
{
 
    byte[] zero=new byte[0];
	if (data==null) return null;

    if (startIndex < 0) startIndex = 0;
    if (endIndex > data.length) endIndex = data.length;
    int length = endIndex - startIndex;
    if (length <= 0) return zero;

    byte[] result = new byte[length];
    System.arraycopy(data, startIndex, result, 0, length);
    return result;
	 
}

	
/**
 * An exponential curve through 0 at position 0 and 500 at position 100, because 1.4^(100/5) equals
 * the 1.4^20 in the denominator. Position 50 gives 500 * (1.4^10 - 1) / (1.4^20 - 1), about 500 *
 * 27.9 / 835.7 ≈ 16.7, so most of the range is packed near the top.
 */
public static double convertToExponential(double position)
{
    
    return 500*(Math.pow(1.4,position/5)-1)/(Math.pow(1.4,20)-1);
}  


/**
 * Accepts "host:port" or "host:port/n", where port is 0 to 65535 and n is a non-negative integer.
 * Any other number of colons fails the split, so bare IPv6 literals are rejected. The host must
 * resolve through InetAddress.getByName, which can perform a DNS lookup and block.
 */
public static boolean isValidSocket(String ip)
{
    String[] splitIPPort = ip.split(":");
    if (splitIPPort.length !=2) return false;
    String[] splitPortPath = splitIPPort[1].split("/");
    if (splitPortPath.length<1 || splitPortPath.length>2) return false;
    String port=splitPortPath[0];

  try {
	  // A parse error in either number lands in the NumberFormatException handler and returns
	  // false.
	  if (splitPortPath.length==2) if (Integer.parseInt(splitPortPath[1])<0) return false;
	  int numericPort = Integer.parseInt(port);
      if ((numericPort < 0) || (numericPort> 65535))  return false;
	} catch (NumberFormatException e) {
		return false;
	 }
   
   

    // An empty host, as in ":80", is rejected here; getByName would otherwise return the loopback
    // address for it.
    if (splitIPPort[0].isEmpty()) {
        return false;
    } else try {
		InetAddress.getByName(splitIPPort[0]);
        return true;
    } catch (UnknownHostException e){
        return false;
    }

}


/**
 * Maps an unsigned 8-bit sample to about [-1, 1]. 0 gives -1 and 255 gives 1, while 128 gives
 * (128/255 - 0.5) * 2 ≈ 0.0039, so the midpoint is not exactly zero.
 */
public static double uint8ToSignedDouble(byte b)
{
	int unsigned=b&0xff;
	return (unsigned/255.0-0.5)*2;
	}




/**
 * Upsamples by linear interpolation with a fixed integer factor of 37, the rounded constant below.
 * Each adjacent pair of inputs contributes 37 points starting at the first sample of the pair. n
 * inputs therefore yield (n - 1) * 37 outputs, and the final input value is never emitted on its
 * own. Inputs of length 0 or 1 produce an empty array.
 */
public static double[] upconvert7825(double[] input_buf) {
    // Ratio between the target and the source sample rate
    int SAMPLE_RATE_CONVERSION_FACTOR = (int) Math.round(36.80511182108626);
    
    if (SAMPLE_RATE_CONVERSION_FACTOR < 2) {
        throw new IllegalArgumentException("Invalid sample rate conversion factor: " + SAMPLE_RATE_CONVERSION_FACTOR);
    }

    List<Double> resampledList = new ArrayList<>();

    for (int i = 0; i < input_buf.length - 1; i++) {
        double x0 = input_buf[i];     // Current sample
        double x1 = input_buf[i + 1]; // Next sample

        // t runs 0, 1/37, up to 36/37 and never reaches 1, so x1 only appears as the x0 of the
        // next pair.
        for (int j = 0; j < SAMPLE_RATE_CONVERSION_FACTOR; j++) {
            // Linear interpolation for in-between values
            double t = (double) j / SAMPLE_RATE_CONVERSION_FACTOR;
            double interpolatedSample = x0 * (1 - t) + x1 * t;
            resampledList.add(interpolatedSample);
        }
    }

    // Convert list to an array
    double[] resampledArray = new double[resampledList.size()];
    for (int i = 0; i < resampledArray.length; i++) {
        resampledArray[i] = resampledList.get(i);
    }

    return resampledArray;
}



/**
 * Upsamples by the integer factor targetRate / originalRate using a truncated sinc sum. Integer
 * division applies, so 48000/8000 = 6 but 44100/8000 = 5. Output length is input.length times that
 * factor. A targetRate below originalRate gives factor 0 and an empty array, and an originalRate
 * of 0 throws ArithmeticException.
 */
public static double[] upsample(double[] input, int originalRate, int targetRate) {
     int numSamples = input.length;
        int upsamplingFactor = targetRate / originalRate;
        double[] upsampledSignal = new double[numSamples * upsamplingFactor];

        for (int i = 0; i < upsampledSignal.length; i++) {
            // Calculate the corresponding position in the original signal
            double position = (double) i / targetRate;
            // Output index i sits at originalPosition = i * originalRate / targetRate in
            // input-sample units; with rates 8000 and 48000, i = 9 gives 1.5.
            double originalPosition = position * originalRate;

            // Apply sinc interpolation for the value at this position
            int start = (int) Math.floor(originalPosition);
            // For factor f the kernel covers input indexes start - f/2 to start + f/2, which is 7
            // taps for f = 6, with no window taper. Indexes outside the input are skipped, so
            // their terms drop out near both ends.
            for (int j = -upsamplingFactor / 2; j <= upsamplingFactor / 2; j++) {
                int index = start + j;

                // Boundary condition check
                if (index >= 0 && index < numSamples) {
                    // The argument is scaled by pi so that sinc is zero at every other
                    // whole-sample offset. An output that falls exactly on an input sample
                    // therefore reproduces it.
                    double sincValue = sinc((originalPosition - index) * Math.PI);
                    upsampledSignal[i] += input[index] * sincValue;
                }
            }
        }

        return upsampledSignal;
    }

// Sinc function that avoids division by zero
private static double sinc(double x) {
        // Exact zero returns the limit value 1 instead of computing 0/0.
        if (x == 0) return 1;
        return Math.sin(x) / x;
    }

/**
 * Returns the largest absolute value in samples as a float, or 0 for an empty array.
 */
public static float calculatePeak(double[] samples) {
 
    float peak = 0.0f;
    for (int i = 0; i < samples.length; i++) {
        float sample = (float)Math.abs(samples[i]);
        peak = (float)Math.max(peak, sample);
    }
    return peak;
}

/**
 * Downloads fileURL with GET into saveDir/saveFileName and returns a status code. 0 means saved, 1
 * that the file exists and forceOverwrite is false, 2 an HTTP 404, 3 any other response code, and
 * 4 an IOException. The existence check runs only after a 200 response, so an existing file does
 * not stop the request, and a 404 returns 2 even when the local file exists. A missing saveDir
 * makes FileOutputStream throw, which gives 4.
 */
public static int downloadFile(String fileURL, String saveDir, String saveFileName, boolean forceOverwrite) {
        try {
            URL url = new URL(fileURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Get input stream from the file
                InputStream in = new BufferedInputStream(conn.getInputStream());

                File dir = new File(saveDir);

                // Save file to the directory
                File saveFile = new File(dir, saveFileName);

                // Check if file exists
                if (saveFile.exists() && !forceOverwrite) {
                    return 1; // File exists, no overwrite
                }

                // Open output stream to save the file
                 try (FileOutputStream out = new FileOutputStream(saveFile)) {
                    // The FileOutputStream opened just above truncates an existing file before the
                    // first byte is copied, and try-with-resources closes it.
                    byte[] buffer = new byte[4096];
                    int bytesRead;

                    // Write the data to the file
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }

                return 0; // Success
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                System.out.println("File not found on the server.");
                return 2; // File not found
            } else {
                System.out.println("Failed to download the file. Response Code: " + responseCode);
                return 3; // Other connection error
            }

        } catch (IOException e) {
            e.printStackTrace();
            return 4; // Exception occurred
        }
    }
	
	

/**
 * Converts decibels to an amplitude multiplier, 10^(dB/20): 6 dB gives about 1.995, -20 dB gives
 * 0.1, and 0 dB gives 1.
 */
public static float gain2dBMultiplier(float dB) {
    return (float) Math.pow(10.0, dB / 20.0);

}




/**
 * Packs pairs of values, each expected in [0, 1], into one byte per pair as two 4-bit levels, with
 * the first value in the high nibble; wfDecode reverses it. An odd trailing value is dropped
 * because new_size rounds the length down to even. For example, 1.0 and 0.5 become 15 and 7 (0.5 *
 * 15 = 7.5, truncated), giving byte 0xF7.
 */
public static byte[] wfEncode(double[] double_array)
{int i;
byte b;

   int new_size = (int)(Math.floor(double_array.length / 2.0) * 2);

   byte[] byte_array = new byte[new_size / 2];
	i = 0;
	while (i < new_size) {
	  b = (byte)(byte)(double_array[i] * 15);
	  // The shift moves the first level into the high nibble before the second is ORed into the
	  // low one.
	  b = (byte)( b << 4);
	  b |= (byte)(double_array[i+1] * 15);
	  byte_array[i / 2] = (byte)b;
	  i += 2;
 
	}
	return byte_array;
}

/**
 * Expands each byte into two values in [0, 1], high nibble first, each divided by 15. The round
 * trip loses precision through truncation: 0xF7 gives 1.0 and 7/15 ≈ 0.467 rather than the
 * original 0.5. Output length is always twice the input length.
 */
public static double[] wfDecode(byte[] byte_array)
{int i,i4;
final int decode_bits = 4
;byte b;
   final int divisor_4bit = (int)Math.pow(2, decode_bits) - 1;

   double[] double_array = new double[byte_array.length * 2];
   for (i = 0; i < byte_array.length; i++) {
	  i4 = i * 2;
	  b =  byte_array[i];
	  // top 4 bits
	  double_array[i4] = ((b & 0xF0) >> 4) / (double) divisor_4bit;
	  // bottom 4 bits
	  double_array[i4+1] = (b & 0x0F) / (double) divisor_4bit;
	}
	return double_array;
}





 /**
  * True when getByName can parse input as an address literal or resolve it as a host name. A name
  * lookup may block on DNS, and the result depends on the network at call time.
  */
 public static boolean isValidIPAddressOrHostname(String input) {
        try {
            // Attempt to resolve the input as an IP address or hostname
            InetAddress.getByName(input);
            return true; // The hostname or IP address is valid
        } catch (UnknownHostException e) {
            // The hostname or IP address is not valid
            return false;
        }
    }

    /**
     * Double-precision form of gain2dBMultiplier: 10^(db/20).
     */
    public static double dBToGain(double db) {
        return Math.pow(10.0, db / 20.0);
    }

   /**
    * Converts a linear amplitude to decibels relative to the reference 23170.8, so that value
    * gives 0 dB and half of it about -6.02 dB. Zero and negative inputs return the floor value
    * -100 instead of negative infinity or NaN.
    */
   public static double linearToLogarithmicScale(double linearValue) {
    
    if (linearValue > 0) {
        return 20 * Math.log10(linearValue / 23170.8); // Converting to log scale based on amplitude
    }
    return -100; // In case of negative or zero, return a very low dB value (silence)
}

/**
 * Linearly maps value from [inMin, inMax] to [outMin, outMax] and clamps the result into the
 * output range. For example, 5 in 0..10 mapped to 0..100 gives 50, while 15 is clamped to 100. The
 * clamp expects outMin to be no greater than outMax.
 */
public static double mapValueToRange(double value, double inMin, double inMax, double outMin, double outMax) {
    // Normalize the value to the range [0, 1]
    double normalizedValue = (value - inMin) / (inMax - inMin);

    // Map the normalized value to the output range
    double outputValue = outMin + normalizedValue * (outMax - outMin);

    // Ensure the output value is within the specified range
    outputValue = Math.max(outMin, Math.min(outMax, outputValue));

    return outputValue;
}


/**
 * Creates a MediaSession on ba.context and activates it. Its callback logs "BT pressed" and "BT
 * released" for media button key down and key up events. Each call creates a new session.
 */
public void activateMediaButton(BA ba) {
	  MediaSession mediaSession = new MediaSession(ba.context, "TAG");
         mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
               if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                    KeyEvent event;
					// From API 33 (TIRAMISU) the typed getParcelableExtra overload is used, and
					// the untyped form is kept for earlier versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
                    } else {
                        event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    }
                    if (event != null) {
                        int action = event.getAction();
                        if (action == KeyEvent.ACTION_DOWN) {
                            BA.Log("BT pressed");
                        } else if (action == KeyEvent.ACTION_UP) {
							
                            BA.Log("BT released"); 
                        }
                    }
                }
                // Returning the superclass result keeps the default media button handling after
                // the logging.
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
         mediaSession.setActive(true);
    }

/**
 * Returns a quoted label for keyCode followed by a space, such as "'Enter' ". The cases mix ASCII
 * control character names with Android KeyEvent codes, and listed KeyEvent codes take precedence
 * over the character fallback: 66 is KEYCODE_ENTER, so it yields "'Enter' " rather than "'B' ".
 * Other codes up to 255 become the character itself, so 65 gives "'A' ". Codes 1000 to 1999 give
 * "Media", 2000 and above give "Mouse", and 256 to 999 give "none".
 */
public static String getCharacterName(int keyCode) {
    String name;
 
    switch (keyCode) {
        case 0:
            name = "Null";
            break;
        
        case 1:
            name = "Start of Heading";
            break;
        
        case 2:
            name = "Start of Text";
            break;
        
        // KEYCODE_HOME and KEYCODE_BACK are 3 and 4, filling the gap between cases 2 and 5.
        case KeyEvent.KEYCODE_HOME:
            name = "Home";
            break;
        
        case KeyEvent.KEYCODE_BACK:
            name = "Back";
            break;
        
        case 5:
            name = "Enquiry";
            break;
        
        case 6:
            name = "Acknowledge";
            break;
        
        case 7:
            name = "Bell";
            break;
        
        case 8:
            name = "Backspace";
            break;
        
        case 9:
            name = "Tab";
            break;
        
        case 10:
            name = "New Line";
            break;
        
        case 11:
            name = "Vertical Tab";
            break;
        
        case 12:
            name = "Form Feed";
            break;
        
        case 13:
            name = "Carriage Return";
            break;
        
        case 14:
            name = "Shift Out";
            break;
        
        case 15:
            name = "Shift In";
            break;
        
        case 16:
            name = "Data Link Escape";
            break;
        
        case 17:
            name = "Device Control 1";
            break;
        
        case 18:
            name = "Device Control 2";
            break;
        
        case 19:
            name = "Device Control 3";
            break;
        
        case 20:
            name = "Device Control 4";
            break;
        
        case 21:
            name = "Negative Acknowledge";
            break;
        
        case 22:
            name = "Synchronous Idle";
            break;
        
        case 23:
            name = "End of Transmission Block";
            break;
        
        // The volume, power and camera key codes are 24 to 27, which sit between cases 23 and 28.
        case KeyEvent.KEYCODE_VOLUME_UP:
            name = "Volume Up";
            break;
        
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            name = "Volume Down";
            break;
        
        case KeyEvent.KEYCODE_POWER:
            name = "Power";
            break;
        
        case KeyEvent.KEYCODE_CAMERA:
            name = "Camera";
            break;
        
        case 28:
            name = "File Separator";
            break;
        
        case 29:
            name = "Group Separator";
            break;
        
        case 30:
            name = "Record Separator";
            break;
        
        case 31:
            name = "Unit Separator";
            break;
        
        // KEYCODE_ENTER, KEYCODE_MENU and KEYCODE_SEARCH are 66, 82 and 84, so those numbers never
        // reach the character fallback.
        case KeyEvent.KEYCODE_ENTER:
            name = "Enter";
            break;
        
        case KeyEvent.KEYCODE_MENU:
            name = "Menu";
            break;
        
        case KeyEvent.KEYCODE_SEARCH:
            name = "Search";
            break;
        
        case 127:
            name = "Delete";
            break;
        
        default:
            if (keyCode <= 255) {
                // ASCII characters
                name = Character.toString((char) keyCode);
            } else if (keyCode >= 1000 && keyCode < 2000) {
                name = "Media";
            } else if (keyCode >= 2000) {
                name = "Mouse";
            } else {
                name = "none";
            }
            break;
    }
    
    return "'"+name+"' ";
}



/**
 * Looks up MAC on the default Bluetooth adapter and starts a GATT connection with a new
 * MyBluetoothGattCallback. autoConnect is false, so a direct connection is attempted. The call
 * returns without waiting for the connection. getRemoteDevice throws IllegalArgumentException for
 * a malformed address rather than returning null.
 */
public static void setCallbackBle(BA ba,String MAC)
{    
   BluetoothManager btManager = (BluetoothManager) ba.context.getSystemService(Context.BLUETOOTH_SERVICE);
       BluetoothAdapter btAdapter = btManager.getAdapter();

    // Get the remote device
    BluetoothDevice device = btAdapter.getRemoteDevice(MAC);
    if (device == null) {
        // Device not found
		BA.Log("Device not found: "+MAC);
		
        return;
    }
	
          // Connect to the GATT server of the device
    MyBluetoothGattCallback gattCallback = new MyBluetoothGattCallback();
           device.connectGatt(ba.context, false, gattCallback);
}
 
 public static int GetWaveFileParameter(String parameter,String fileName) {
    int sampleRate=0;
    int bitsPerSample=0;
 
 if (fileName.startsWith("https://")) {
     // This is a URL, so fetch the file using HttpURLConnection
    try {
        URL url = new URL(fileName);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        int statusCode = conn.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
       // The server's Content-Type must be exactly "audio/x-wav"; any variant, such as one with
       // added parameters, returns 0 for either parameter.
       if (!conn.getContentType().equals("audio/x-wav")){
         System.out.println("File is not a wave file.");
         return 0;
        }

      // get the audio format of the file
      AudioFileFormat audioFormat = AudioSystem.getAudioFileFormat(url);
      // AudioSystem opened the URL itself on the line above, so the file was requested a second
      // time after the status check.
      sampleRate = Math.round(audioFormat.getFormat().getSampleRate());
      bitsPerSample = audioFormat.getFormat().getSampleSizeInBits();
            }else{
                System.out.println("HTTP connection failed with response code: " + statusCode);
            }
        
    } catch (IOException e) {
           System.out.println("Error reading wave file parameters");
           System.out.println(e.getMessage());
           bitsPerSample=0;
        } catch (UnsupportedAudioFileException e) {
           System.out.println("Unsupported wave file");
           bitsPerSample=0;
        }
    
}  else {
    // This is a file system path, so read the file from disk
    File audioFile = new File(fileName);
    AudioInputStream audioInputStream;
    try {
        // getAudioInputStream parses the header; the stream is closed right after, so only its
        // format is used.
        audioInputStream = AudioSystem.getAudioInputStream(audioFile);
        AudioFormat format = audioInputStream.getFormat();
        sampleRate = Math.round(format.getSampleRate());
        bitsPerSample = format.getSampleSizeInBits();
        audioInputStream.close();

        
    } catch (UnsupportedAudioFileException e) {
           System.out.println("Unsupported wave file");
           bitsPerSample=0;            
        } catch (IOException e) {
           System.out.println("Error reading wave file parameters");
           bitsPerSample=0;            
        }
       
}
 
 if ("samplerate".equals(parameter)) return sampleRate;
 if ("bitspersample".equals(parameter)) return bitsPerSample;
 return 0;
 }
 
 


/**
 * Scales bitmap to exactly width by height with filtering on, so the aspect ratio changes unless
 * the caller preserves it.
 */
public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

/**
 * Returns a mutable ARGB_8888 copy of originalBitmap with the original drawn over it through a
 * filter. The filter keeps the color channels and adds (1 - brightnessPercentage) * 255 to alpha,
 * capped at 255; for example, 0.25 adds 191.25 to every source alpha. The input bitmap is not
 * modified. A null bitmap or a percentage outside 0..1 throws IllegalArgumentException.
 */
public static Bitmap decreaseBrightness(Bitmap originalBitmap, float brightnessPercentage) throws Exception {
    
    if (originalBitmap == null) {
        throw new IllegalArgumentException("originalBitmap cannot be null");
    }
    if (brightnessPercentage < 0f || brightnessPercentage > 1f) {
        throw new IllegalArgumentException("brightnessPercentage must be between 0.0 and 1.0");
    }

  
    // The copy must be mutable so that the Canvas below can draw into it.
    Bitmap resultBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

   
    Paint paint = new Paint();
    float scaleFactor = 1 - brightnessPercentage;

    // Create a ColorMatrix that only adds an offset to the alpha channel
    ColorMatrix cm = new ColorMatrix(
        new float[]{
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, scaleFactor * 255 // alpha offset
        });
    
    // Apply the color matrix filter to the paint
    paint.setColorFilter(new ColorMatrixColorFilter(cm));
    
    // Draw the original bitmap onto the new bitmap with the applied ColorMatrix
    Canvas canvas = new Canvas(resultBitmap);
    canvas.drawBitmap(originalBitmap, 0, 0, paint);

    return resultBitmap;
}

/**
 * Returns the largest absolute value among the 16-bit little-endian samples in audioData. The
 * absolute getShort(index) reads leave the buffer position untouched, and an odd final byte is
 * ignored. -32768 yields 32768 because the abs is taken on an int.
 */
public static int calculatePeakValue(byte[] audioData) {
        // Convert the byte array to an array of 16-bit shorts
        int numSamples = audioData.length / 2;
        ByteBuffer byteBuffer = ByteBuffer.wrap(audioData);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN); // Use little-endian byte order

        int maxPeak = 0;

        // Find the peak value in the audio data
        for (int i = 0; i < numSamples; i++) {
            int sample = byteBuffer.getShort(i * 2); // Read a 16-bit sample from the buffer
            int absSample = Math.abs((int) sample);  // Calculate the absolute value
            if (absSample > maxPeak) {
                maxPeak = absSample;
            }
        }

        return maxPeak;
}


/**
 * Maps linearValue from [LinearMinValue, LinearMaxValue] to the output range through log(x + 1),
 * clamping at both ends; the +1 keeps a minimum of 0 finite. For example, 9 in 0..100 mapped to
 * 0..1 gives ln 10 / ln 101 ≈ 2.303 / 4.615 ≈ 0.499, so the lowest tenth of the input covers half
 * of the output.
 */
public static double convertToLogScale(double linearValue, double LinearMinValue, double LinearMaxValue, double LogarithmicMinValue, double LogarithmicMaxValue) {
    // Ensure the linear value is within the range
    if (linearValue <= LinearMinValue) return LogarithmicMinValue;
    if (linearValue >= LinearMaxValue) return LogarithmicMaxValue;

    // Calculate the log-transformed value within the range
    double logMinValue = Math.log(LinearMinValue + 1);  // Avoid log(0)
    double logMaxValue = Math.log(LinearMaxValue + 1);
    double logValue = Math.log(linearValue + 1);

    // Interpolate in log space
    double logScaledValue = (logValue - logMinValue) / (logMaxValue - logMinValue);
    
    // Scale to output range
    return LogarithmicMinValue + logScaledValue * (LogarithmicMaxValue - LogarithmicMinValue);
}

/**
 * Converts a Maidenhead locator of 4, 6, 8 or 10 characters to {latitude, longitude} in degrees;
 * only the length is checked, not the letters and digits. A 6 to 10 character locator gives the
 * southwest corner of its smallest cell. A 4-character locator is padded with "mm", so it gives
 * the centre of the square. For example, "JN45" becomes "JN45MM": longitude 9*20 + 4*2 + 12/12 -
 * 180 = 9, and latitude 13*10 + 5 + 12/24 - 90 = 45.5.
 */
public static double[] gridToLatLon(String grid) {
    // If the input is a 4-character grid square, default to "MM" for the subsquare
    if (grid.length() == 4) {
        grid = grid + "mm"; // Default to "MM" in the subsquare
    }

    // Validate the input length (6, 8, or 10 characters)
    if (grid.length() < 6 || grid.length() > 10 || grid.length() % 2 != 0) {
        // After padding, length 4 can no longer occur, so this rejects anything other than 6, 8 or
        // 10 characters, including 5, 7 and 9.
        throw new IllegalArgumentException("Invalid Maidenhead locator.");
    }

    // Convert grid to uppercase for consistency
    grid = grid.toUpperCase();

    // Extract the base Maidenhead grid
    int lonField = grid.charAt(0) - 'A';
    int latField = grid.charAt(1) - 'A';
    int lonSquare = grid.charAt(2) - '0';
    int latSquare = grid.charAt(3) - '0';
    int lonSubsquare = grid.charAt(4) - 'A';
    int latSubsquare = grid.charAt(5) - 'A';

    // Calculate initial longitude and latitude
    double lon = lonField * 20 + lonSquare * 2 + lonSubsquare / 12.0 - 180;
    double lat = latField * 10 + latSquare + latSubsquare / 24.0 - 90;

    // If 8 characters, extract extended square information
    if (grid.length() >= 8) {
        int lonExtSquare = grid.charAt(6) - '0';
        int latExtSquare = grid.charAt(7) - '0';

        // An extended square is a tenth of a subsquare: 1/120 degree of longitude and 1/240 degree
        // of latitude.
        lon += lonExtSquare / 120.0;  // Extended square (longitude)
        lat += latExtSquare / 240.0;  // Extended square (latitude)
    }

    // If 10 characters, extract sub-subsquare information
    if (grid.length() == 10) {
        int lonSubsub = grid.charAt(8) - 'A';
        int latSubsub = grid.charAt(9) - 'A';

        // Each sub-subsquare is 1/24th of an extended square
        lon += lonSubsub / 2880.0;  // Sub-subsquare (longitude)
        lat += latSubsub / 5760.0;  // Sub-subsquare (latitude)
    }

    return new double[]{lat, lon};
}

/**
 * Converts {latitude, longitude} to a 10-character Maidenhead locator with uppercase letters in
 * every letter position, unlike formatLocator's lowercase subsquare. Both values are shifted into
 * non-negative ranges and split by repeated remainders. For example, latitude 45.5 and longitude 9
 * start with "JN45MM": 189 degrees gives field 9 (J), square 9/2 = 4 and subsquare 1 * 12 = 12
 * (M). Latitude 90 or longitude 180 produce field letter S, which validateLocator rejects.
 */
public static String latLonToGrid(double[] latLon) {
    double lat = latLon[0];
    double lon = latLon[1];

    // Adjust longitude and latitude to positive ranges
    lon += 180;
    lat += 90;

    // Calculate the individual field, square, and subsquare values
    int lonField = (int) (lon / 20);
    int latField = (int) (lat / 10);

    int lonSquare = (int) ((lon % 20) / 2);
    int latSquare = (int) (lat % 10);

    int lonSubsquare = (int) ((lon % 2) * 12);
    int latSubsquare = (int) ((lat % 1) * 24);

    // Extended square, kept with its fraction for the sub-subsquare
    double lonExt = (lon % (1.0 / 12)) * 120;
    double latExt = (lat % (1.0 / 24)) * 240;
    int lonExtSquare = (int) lonExt;
    int latExtSquare = (int) latExt;

    // Sub-subsquare from the fractional part of the extended square
    int lonSubsub = (int) ((lonExt - lonExtSquare) * 24);
    int latSubsub = (int) ((latExt - latExtSquare) * 24);

    // Convert field, subsquare, etc., to grid characters
    char lonFieldChar = (char) (lonField + 'A');
    char latFieldChar = (char) (latField + 'A');

    char lonSubsquareChar = (char) (lonSubsquare + 'A');
    char latSubsquareChar = (char) (latSubsquare + 'A');

    char lonSubsubChar = (char) (lonSubsub + 'A');
    char latSubsubChar = (char) (latSubsub + 'A');

    // Construct the 8 or 10-character grid string
    String extendedGrid8 = "" + lonFieldChar + latFieldChar + lonSquare + latSquare + 
                        lonSubsquareChar + latSubsquareChar + lonExtSquare + latExtSquare;

    // The square and extended values were concatenated as decimal digits, each 0 to 9 for in-range
    // input, and the two sub-subsquare letters complete the 10 characters.
    String extendedGrid10 = extendedGrid8 + lonSubsubChar + latSubsubChar;

    return extendedGrid10; // Return the 10-character grid locator
}



/**
 * Returns a new ArrayList of the devices UsbManager currently reports. When the service is missing
 * or no device is attached it returns an immutable empty list, so callers must not add to an empty
 * result.
 */
public static List<UsbDevice> getConnectedUsbDevices(BA ba) {
    // Get the UsbManager system service from the activity's Context
    UsbManager usbManager = (UsbManager) ba.context.getSystemService(Context.USB_SERVICE);
    
    // Check if UsbManager is available
    if (usbManager == null) {
        // Return an empty list if USB Manager is not available
        return Collections.emptyList();
    }

    // Retrieve the list of connected USB devices
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

    // Check if there are any connected devices
    if (deviceList != null && !deviceList.isEmpty()) {
        // Return the list of connected devices
        return new ArrayList<>(deviceList.values());
    } else {
        // Return an empty list if no devices are found
        return Collections.emptyList();
    }
}


/**
 * Returns the product name of the first USB device that has the audio device class or an
 * audio-class interface. Fallback texts cover a null name, and "No USB audio device found" is
 * returned when nothing matches. HashMap iteration order is unspecified, so with several audio
 * devices attached the one chosen cannot be predicted.
 */
public static String getUSBaudioDeviceName(BA ba) {
    // Get the UsbManager from the application's context
    UsbManager usbManager = (UsbManager) ba.context.getSystemService(Context.USB_SERVICE);
    
    // Get a list of connected USB devices
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

    // Iterate through all connected USB devices
    while (deviceIterator.hasNext()) {
        UsbDevice device = deviceIterator.next();
		
           // Check if the device class is USB audio
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_AUDIO) {
            // Return the name of the connected USB audio device
            if (device.getProductName()!=null) {
                return device.getProductName();
            } else {
                return "Unknown USB Audio Device";
            }
        }

        // Sometimes audio devices might not directly display as UsbConstants.USB_CLASS_AUDIO,
        // especially if the device has multiple interfaces, check interfaces of each device
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                if (device.getProductName()!=null) {
                    return device.getProductName();
                } else {
                    return "Unknown USB Audio Interface";
                }
            }
        }
    }

    // If no audio device found, return this message
    return "No USB audio device found";
}

/**
 * Reads the UsbDevice carried in the intent's EXTRA_DEVICE and returns its product name, which may
 * be null. The extra must be present.
 */
public static String getUSBdeviceName(Intent usbIntent){		
 
                    UsbDevice device;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = usbIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                    } else {
                        device = (UsbDevice) usbIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
       
					return(device.getProductName());
			
}

/**
 * Classifies the UsbDevice from the intent's EXTRA_DEVICE by its interface classes, logging every
 * interface name. A communications or vendor-specific interface marks it as serial, and serial
 * takes precedence over audio, so a device with both reports serial. The string carries the
 * interface count exactly as written, for example "USBSERIAL{3)" for three interfaces.
 */
public static String getUSBdeviceType(Intent usbIntent) {           	
                    UsbDevice device;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = usbIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                    } else {
                        device = (UsbDevice) usbIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                  

                    boolean isUSB_SERIAL =false;
                    boolean isAudioDevice = false;
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        // Check if the interface class is USB audio
                        UsbInterface iface = device.getInterface(i);
						int type = iface.getInterfaceClass();
						BA.Log("itf: "+iface.getName());
                        if (type == UsbConstants.USB_CLASS_AUDIO) {
                            isAudioDevice = true;
                        } else
						if ((type == UsbConstants.USB_CLASS_COMM)|| 
						   (type == UsbConstants.USB_CLASS_VENDOR_SPEC)   
						) {
						isUSB_SERIAL =true;
						}
                    }

                    if (isUSB_SERIAL) {
                         return ("USBSERIAL{"+ device.getInterfaceCount()+")");
                    } else 
                    if (isAudioDevice) {
                         return ("USBAUDIO{"+ device.getInterfaceCount()+")");
                    } else
                    {
                     return ("USBOTHERS{"+ device.getInterfaceCount()+")");
                    }
               
}


  /**
   * Reads a 16-bit PCM WAV that has a 44-byte canonical header, keeps only the first channel of
   * each frame, and linearly resamples it to 12000 Hz. The result is written to destDir as a mono
   * 16-bit WAV. On a missing input, a short header, a non-16-bit format, no data or any exception
   * it logs and returns false. The output file is opened before these checks, so a false return
   * can still leave an empty or partial output file behind.
   */
  public static boolean resampleToFixedFormat(String sourceDir, String inputFilename, String destDir, String outputFilename) {
        File inputFile = new File(sourceDir, inputFilename);
        File outputFile = new File(destDir, outputFilename);

        if (!inputFile.exists()) {
            BA.Log("Input file not found: " + inputFile.getAbsolutePath());
            return false;
        }

        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile)) {

            byte[] header = new byte[44];
            // A single read shorter than 44 bytes is treated as a file too short to hold the
            // header.
            if (fis.read(header) != 44) {
                BA.Log("Invalid WAV file: Header too short.");
                return false;
            }

            // Fields are read at fixed canonical offsets, all little-endian: channels at 22,
            // sample rate at 24 and bits per sample at 34. The file must therefore keep the layout
            // of a canonical 44-byte header.
            int sampleRate = (header[24] & 0xFF) | ((header[25] & 0xFF) << 8) |
                             ((header[26] & 0xFF) << 16) | ((header[27] & 0xFF) << 24);
            int numChannels = (header[22] & 0xFF) | ((header[23] & 0xFF) << 8);
            int bitsPerSample = (header[34] & 0xFF) | ((header[35] & 0xFF) << 8);

            // Despite its name this is the frame size: 16-bit stereo gives 2 * 2 = 4 bytes per
            // frame.
            int bytesPerSample = (bitsPerSample / 8) * numChannels;
            // Only 16-bit input passes, while any positive channel count is accepted.
            if (sampleRate <= 0 || numChannels <= 0 || bitsPerSample != 16 || bytesPerSample <= 0) {
                BA.Log("Invalid WAV format: Must be 16-bit PCM.");
                return false;
            }

            // Read PCM data
            long totalBytes = inputFile.length() - 44;
            // Everything after byte 44 counts as sample data, including any trailing chunks. A
            // remainder smaller than one frame is dropped by the division below.
            if (totalBytes <= 0) {
                BA.Log("Invalid WAV file: No PCM data.");
                return false;
            }
            int totalSamples = (int) (totalBytes / bytesPerSample);
            short[] pcmSamples = new short[totalSamples];

            byte[] buffer = new byte[bytesPerSample];
            for (int i = 0; i < totalSamples && fis.read(buffer) == bytesPerSample; i++) {
                // Each frame's first channel is read as a 16-bit little-endian sample, from the data
                // start. If the file ends early the loop stops, and the remaining entries stay 0.
                pcmSamples[i] = (short) ((buffer[1] << 8) | (buffer[0] & 0xFF));
            }

            BA.Log("Original Samples: " + totalSamples);

            // Resample to 12 kHz
            int newTotalSamples = Math.round((totalSamples * 12000.0f) / sampleRate);
            // The new length is totalSamples * 12000 / sampleRate, rounded: 4800 samples at 48000
            // Hz give 1200.
            if (newTotalSamples <= 0) {
                BA.Log("Resampling error: No output samples.");
                return false;
            }
            BA.Log("New Samples after resampling: " + newTotalSamples);

            short[] resampledSamples = new short[newTotalSamples];
            for (int i = 0; i < newTotalSamples; i++) {
                // Source positions are (i + 0.5) * (N - 1) / M. In the 4800-to-1200 case, output 0
                // reads near index 0.5 * 4799 / 1200 ≈ 2.0, and the last output stays below N - 1.
                float srcIndex = (i + 0.5f) * (totalSamples - 1) / newTotalSamples;
                int lowerIndex = (int) srcIndex;
                float interpFactor = srcIndex - lowerIndex;

                // At the last source sample there is no upper neighbour to blend with, so that
                // sample is copied as is.
                if (lowerIndex < totalSamples - 1) {
                    resampledSamples[i] = (short) ((1 - interpFactor) * pcmSamples[lowerIndex] +
                                                   interpFactor * pcmSamples[lowerIndex + 1]);
                } else {
                    resampledSamples[i] = pcmSamples[lowerIndex];
                }
            }

            // Write WAV file
            int newByteRate = 12000 * (bitsPerSample / 8);
            // The output is mono, so frame size equals bytes per sample, 2, and the byte rate
            // computed above is 24000.
            int newBlockAlign = (bitsPerSample / 8);
            int dataSize = newTotalSamples * (bitsPerSample / 8);
            // The RIFF chunk size counts everything after its own 8 bytes: the 36 remaining header
            // bytes plus the data.
            int fileSize = dataSize + 36;

            BA.Log("New File Size: " + fileSize);

            // The input header is reused and patched in place. Bytes that are not touched, such as
            // the format tag at 20 and the "data" marker at 36, are copied from the input
            // unchanged.
            header[4] = (byte) (fileSize & 0xFF);
            header[5] = (byte) ((fileSize >> 8) & 0xFF);
            header[6] = (byte) ((fileSize >> 16) & 0xFF);
            header[7] = (byte) ((fileSize >> 24) & 0xFF);

            header[22] = 1; header[23] = 0; // Mono
            header[24] = (byte) (12000 & 0xFF);
            header[25] = (byte) ((12000 >> 8) & 0xFF);
            header[26] = (byte) ((12000 >> 16) & 0xFF);
            header[27] = (byte) ((12000 >> 24) & 0xFF);

            header[28] = (byte) (newByteRate & 0xFF);
            header[29] = (byte) ((newByteRate >> 8) & 0xFF);
            header[30] = (byte) ((newByteRate >> 16) & 0xFF);
            header[31] = (byte) ((newByteRate >> 24) & 0xFF);

            header[32] = (byte) newBlockAlign;
            header[33] = 0;
            header[34] = (byte) bitsPerSample;
            header[35] = 0;

            header[40] = (byte) (dataSize & 0xFF);
            header[41] = (byte) ((dataSize >> 8) & 0xFF);
            header[42] = (byte) ((dataSize >> 16) & 0xFF);
            header[43] = (byte) ((dataSize >> 24) & 0xFF);

            fos.write(header);

            // Samples are written low byte first, one write call per byte on an unbuffered stream.
            for (short sample : resampledSamples) {
                fos.write(sample & 0xFF);
                fos.write((sample >> 8) & 0xFF);
            }

            BA.Log("Resampling successful: " + outputFile.getAbsolutePath());
            return true;
        } catch (Exception e) {
            BA.Log("Error processing WAV file: " + e.getMessage());
            return false;
        }
    }


	
	
/**
 * Concatenates array1 then array2 into a new array. When one argument is null, the other is
 * returned as the same object rather than a copy; two nulls give null.
 */
public static byte[] appendToByteArray(byte[] array1, byte[] array2) {
        if (array1 == null) {
            return array2;
        }
        if (array2 == null) {
            return array1;
        }
        byte[] result = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }
	/**
	 * Float counterpart of appendToByteArray, with the same null rules.
	 */
	public static float[] appendToFloatArray(float[] array1, float[] array2) {
    if (array1 == null) return array2;
    if (array2 == null) return array1;

    float[] result = new float[array1.length + array2.length];
    System.arraycopy(array1, 0, result, 0, array1.length);
    System.arraycopy(array2, 0, result, array1.length, array2.length);
    
    return result;
        }
	
	
	
	/**
	 * Returns a display name for the audio device with the given id. The special id USDX returns
	 * "CAT Audio" without a lookup. From API 23 every input and output device is scanned for a
	 * matching id, and "Unknown Device" comes back when none matches. Before API 23 the id is
	 * ignored, and the current route is reported in fixed priority: wired headset, A2DP,
	 * speakerphone, SCO, then earpiece.
	 */
	public static String getAudioDeviceName(BA ba,int id) {
    AudioManager audioManager = (AudioManager) ba.context.getSystemService(Context.AUDIO_SERVICE);
	
	
	
    if (audioManager == null) {
        return "AudioManager Not Available";
    }
	else
	if (id==USDX) 
		{

		
		return "CAT Audio";}

	
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		
        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL); // Get input and output devices
        for (AudioDeviceInfo device : devices) {
			
            if (device.getId() == id) { // Match device id
               String  deviceTypeName;
                switch (device.getType()) {
                    
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
					    // A non-blank BluetoothUtils.BTheadsetName replaces the product name for
					    // both Bluetooth types; the suffix marks the profile.
					    if (BluetoothUtils.BTheadsetName.trim().length()!=0) deviceTypeName=BluetoothUtils.BTheadsetName+"(A2DP)";
                        else deviceTypeName = device.getProductName().toString() + "(A2DP)";
                       	break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        if (BluetoothUtils.BTheadsetName.trim().length()!=0) deviceTypeName=BluetoothUtils.BTheadsetName+"(SCO)";
                        else  deviceTypeName = device.getProductName().toString() + "(SCO)";
						break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        deviceTypeName = "Wired Headset"; break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        deviceTypeName = "Wired Headphones"; break;
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                        // USB names drop the texts "USB-Audio" and "USB Audio" and then a leading
                        // dash, so "USB-Audio - Mic" becomes "Mic" and then "Mic (USB)". A name
                        // that already contains "USB" gets no suffix, and an empty name becomes
                        // "Generic USB Headset".
                        deviceTypeName = device.getProductName().toString().trim().replace("USB-Audio","").replace("USB Audio","").trim();
                        if (deviceTypeName.startsWith("-")) deviceTypeName = deviceTypeName.substring(1).trim();
                        if (deviceTypeName.length()==0) deviceTypeName="Generic USB Headset";
						   else
							 {
								if (!deviceTypeName.contains("USB"))
								 deviceTypeName = deviceTypeName + " (USB)";
	                         }
						break;
                    default:
                        if (isInternalAudioDevice(device.getType())) {
                            deviceTypeName = getInternalAudioDeviceName(device);
                        } else {
                            // Other external types get the same text cleanup but no suffix and no
                            // empty-name fallback, so they can end up as an empty string.
                            deviceTypeName = device.getProductName().toString().trim().replace("USB-Audio","").replace("USB Audio","").trim();
							if (deviceTypeName.startsWith("-")) deviceTypeName = deviceTypeName.substring(1).trim(); 
								
                        }
                }
                // This replacement applies to every branch, so a found name such as "A-B" is
                // returned as "A~B".
                return deviceTypeName.replace("-","~");

            }
        }
        return "Unknown Device"; // Device not found
    } else {
        // For pre-Marshmallow (API < 23), use legacy methods
        if (audioManager.isWiredHeadsetOn()) {
            return "Wired Headset";
        } else if (audioManager.isBluetoothA2dpOn()) {
            return "Bluetooth Audio";
        } else if (audioManager.isSpeakerphoneOn()) {
            return "Speakerphone";
        } else if (audioManager.isBluetoothScoOn()) {
            return "Bluetooth SCO";
        } else {
            return "Earpiece";
        }
    }
}

/**
 * Maps the built-in earpiece, speaker and microphone types to fixed labels. From
 * getAudioDeviceName only the three types accepted by isInternalAudioDevice reach it.
 */
private static String getInternalAudioDeviceName(AudioDeviceInfo device) {
    switch (device.getType()) {
        case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            return "Internal Earpiece";
        case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
            return "Internal Speaker";
        case AudioDeviceInfo.TYPE_BUILTIN_MIC:
            // AudioDeviceInfo.getAddress exists only from API 28, so older versions always report
            // the bottom microphone. On newer versions an address containing "back" selects the
            // back label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Check if the device address names the back microphone
                if (device.getAddress().contains("back")) {
                    return "Internal Mic (Back)";
                } else {
                    return "Internal Mic (Bottom)";
                }
            }
            return "Internal Mic (Bottom)";
        default:
            return "Unknown Audio Device";
    }
}

private static boolean isInternalAudioDevice(int deviceType) {
    return deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
           deviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
           deviceType == AudioDeviceInfo.TYPE_BUILTIN_MIC;
}





/**
 * Returns a zero-filled buffer of durationMs * sampleRate / 1000 samples, truncated: 250 ms at
 * 8000 Hz gives 2000 samples.
 */
public static float[] generateSilence(int durationMs, int sampleRate) {
    int numSamples = (int) ((durationMs / 1000.0) * sampleRate);
    float[] silenceBuffer = new float[numSamples];

    return silenceBuffer;
}

/**
 * Strictly checks a Maidenhead locator after trimming and uppercasing it, and returns false for
 * null. The length must be 4, 6, 8 or 10, field letters must be A to R, and the square and
 * extended square must be digits. Subsquare and sub-subsquare letters must be A to X.
 * isValidLocator is looser and accepts any letter A to Z.
 */
public Boolean validateLocator(String locator) {
        // Check for null input
        if (locator == null) {
            return false;
		}
        locator = locator.trim(); // Trim whitespace from both ends

        // Check the length of the locator (4, 6, 8, or 10 characters)
        int length = locator.length();
        if (length != 4 && length != 6 && length != 8 && length != 10) {
            return false;
        }

        // Convert locator to uppercase for validation
        locator = locator.toUpperCase();

        // Validate the Field: characters 1-2 (A-R, case-insensitive)
        for (int i = 0; i < 2; i++) {
            char c = locator.charAt(i);
            if (c < 'A' || c > 'R') {
                return false;
            }
        }

        // Validate the Square: characters 3-4 (0-9)
        for (int i = 2; i < 4; i++) {
            char c = locator.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }

        // If the locator is 6, 8, or 10 characters long, validate the subsquare
        if (length >= 6) {
            // Validate the Subsquare: characters 5-6 (A-X, case-insensitive)
            for (int i = 4; i < 6; i++) {
                char c = locator.charAt(i);
                if (c < 'A' || c > 'X') {
                    return false;
                }
            }
        }

        // If the locator is 8 or 10 characters long, validate the extended square
        if (length >= 8) {
            // Validate the Extended Square: characters 7-8 (0-9)
            for (int i = 6; i < 8; i++) {
                char c = locator.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
        }

        // If the locator is 10 characters long, validate the extended subsquare
        if (length == 10) {
            // Validate the Extended Subsquare: characters 9-10 (A-X, case-insensitive)
            for (int i = 8; i < 10; i++) {
                char c = locator.charAt(i);
                if (c < 'A' || c > 'X') {
                    return false;
                }
            }
        }

        // If all checks pass, return true
        return true;
    }
	
/**
 * Sets letter case to the usual locator style after trimming: field letters upper case, subsquare
 * and sub-subsquare letters lower case, digits unchanged. Characters are not validated, so
 * "jn45MM" becomes "JN45mm", and any text of a valid length is reshaped the same way. Other
 * lengths come back trimmed but otherwise unchanged, and null returns null.
 */
public String formatLocator(String locator) {
        if (locator == null) {
            return null;
        }

        locator = locator.trim(); // Trim whitespace from both ends
        int length = locator.length();

        // Check for valid length
        if (length != 4 && length != 6 && length != 8 && length != 10) {
            return locator; // Return unchanged for invalid length
        }

        StringBuilder formattedLocator = new StringBuilder();

        // Process each character
        for (int i = 0; i < length; i++) {
            char c = locator.charAt(i);

            if (i < 2) {
                // Field letters: uppercase
                formattedLocator.append(Character.toUpperCase(c));
            } else if (i < 4) {
                // Square digits: number
                formattedLocator.append(c);
            } else if (i >= 4 && i < 6) {
                // Subsquare letters: lowercase
                formattedLocator.append(Character.toLowerCase(c));
            } else if (i >= 6 && i < 8) {
                // Extended square digits: number
                formattedLocator.append(c);
            } else if (i >= 8 && i < 10) {
                // Extended subsquare letters: lowercase
                formattedLocator.append(Character.toLowerCase(c));
            }
        }

        return formattedLocator.toString();
    }


 /**
  * Validates a locator without trimming, using A to Z for every letter pair, so "ZZ99" passes here
  * but fails validateLocator. "RR73" in any case is rejected outright even though it fits the
  * 4-character pattern. Lengths 5, 7 and 9 are checked only up to their even prefix and then fail
  * the parity test.
  */
 public static boolean isValidLocator(String locator) {
        // Step 1: Check the length of the locator (4 to 10 characters)
        if (locator == null || (locator.length() < 4 || locator.length() > 10)) {
            return false;
        }
		if (locator.equalsIgnoreCase("RR73")) 
    {   return false;
		}
        // Step 2: Validate the Field (characters 1-2: letters, case-insensitive)
        String field = locator.toUpperCase().substring(0, 2);
        if (!field.matches("[A-Z]{2}")) {
            return false;
        }

        // Step 3: Validate the Square (characters 3-4: 0-9)
        String square = locator.toUpperCase().substring(2, 4);
        if (!square.matches("[0-9]{2}")) {
            return false;  // Square should be numeric (0-9)
        }

        // Step 4: If length is 6 or more, validate the subsquare (characters 5-6: letters)
        if (locator.length() >= 6) {
            String subsquare = locator.toUpperCase().substring(4, 6);
            if (!subsquare.matches("[A-Z]{2}")) {
                return false;
            }
        }

        // Step 5: If length is 8 or more, validate the extended square (characters 7-8: 0-9)
        if (locator.length() >= 8) {
            String extendedSquare = locator.toUpperCase().substring(6, 8);
            if (!extendedSquare.matches("[0-9]{2}")) {
                return false;  // Extended square should be numeric (0-9)
            }
        }
         if (locator.length() % 2 != 0) {
                return false;
            }

        // Step 6: If length is 10, validate the extended subsquare (characters 9-10: letters)
        if (locator.length() == 10) {
            String extendedSubsquare = locator.toUpperCase().substring(8, 10);
            if (!extendedSubsquare.matches("[A-Z]{2}")) {
                return false;
            }
        }

        // If all validations pass
        return true;
    }

/**
 * Reads input to the end of the stream in 4096-byte chunks and returns all the bytes. The stream
 * is left open for the caller to close.
 */
public static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }

/**
 * Returns every byte after a fixed 44-byte header without checking that header. Extra chunks or
 * trailing metadata are therefore returned as if they were audio.
 */
public static byte[] extractRawPCM(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        fis.read(new byte[44]); // skip the WAV header
        byte[] pcm = readAllBytes(fis);
        fis.close();
        return pcm;
    }

/**
 * Skips the header the same way as extractRawPCM, then divides each little-endian 16-bit pair by
 * 32768. -32768 gives -1.0 and 32767 about 0.99997, and a trailing odd byte is dropped.
 */
public static float[] extractRawPCMFloat(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        fis.read(new byte[44]); // skip the WAV header
        byte[] pcm = readAllBytes(fis);
        fis.close();

        // 16-bit little-endian samples normalized to [-1, 1)
        int numSamples = pcm.length / 2;
        float[] samples = new float[numSamples];
        ByteBuffer byteBuffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < numSamples; i++) {
            // The relative getShort advances the buffer position by two bytes on each call.
            samples[i] = byteBuffer.getShort() / 32768.0f;
        }
        return samples;
    }


/**
 * Generates a sine of frequencyHz at sampleRate for durationMs, starting at phase 0, with peak
 * amplitude 10^(amplitudeDb/20). 0 dB peaks at 1.0 and -6 dB at about 0.501, and positive dB
 * values exceed 1.0. For example, 8000 Hz for 100 ms gives 800 samples, and a 1000 Hz tone repeats
 * every 8 samples.
 */
public static float[] generateTone(int sampleRate, int durationMs, int frequencyHz, float amplitudeDb) {
        // sampleRate * durationMs is computed as an int, so it overflows once the product passes
        // Integer.MAX_VALUE, for example 48000 Hz for more than 44739 ms.
        int numSamples = (sampleRate * durationMs) / 1000;
        float[] samples = new float[numSamples];

        // Convert dB to linear amplitude
        float amplitude = (float) Math.pow(10, amplitudeDb / 20.0);

        for (int i = 0; i < numSamples; i++) {
            double angle = frequencyHz * (2.0 * PI) * i / sampleRate;
            samples[i] = (float) (amplitude * Math.sin(angle));
        }
        return samples;
    }


 /**
  * Draws a compressor transfer curve on a transparent width-by-height bitmap, with input and
  * output both spanning -60 to 0 dB in 10 dB grid steps. Below threshold - knee/2 the output
  * equals the input. Above threshold + knee/2 it is threshold + (input - threshold) / ratio, and
  * in between a straight line joins the two. makeupGain is then added to every point. For example,
  * threshold -20, ratio 4, no knee and input -8 dB give -20 + 12/4 = -17 dB before makeup.
  */
 public static Bitmap createGraphBitmap(int width, int height, float thresholdDb, float ratio,float knee,float makeupGain) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
                
        Paint gridPaint = new Paint();
        Paint linePaint = new Paint();
        Paint midLinePaint = new Paint();
        Paint textPaint = new Paint();
        Paint backgroundPaint = new Paint();

        
        // Moving an exact -60 threshold to -59.999 keeps the thresholdDb != -60 test below from
        // turning compression off, so a -60 threshold still draws a compressed curve.
        if (thresholdDb==-60) thresholdDb=-59.999f;
        
        // Canvas background
        backgroundPaint.setColor(Color.TRANSPARENT);

        // Setup grid paint
        gridPaint.setColor(Color.DKGRAY);
        gridPaint.setStrokeWidth(2);

        // Setup line paint for compression curve
        linePaint.setColor(Color.GREEN);
        linePaint.setStrokeWidth(4);

        midLinePaint.setColor(Color.CYAN);
        midLinePaint.setStrokeWidth(4);
        
        // Setup text paint for labels
        textPaint.setColor(Color.LTGRAY);
		// width / 20 is integer division done before the 0.6 factor, so width 400 gives a margin
		// of 20 and a text size of 12.
		textPaint.setTextSize(width/20*0.6f);

        int margin = width / 20;

        // Draw Y-axis labels (dB output)
        for (int i = 0; i <= 6; i++) {
            // Row i = 0 is the bottom line at height - margin and row 6 the top line at margin;
            // labels run from -60 up to "0dB".
            float y = height - i * (height - 2.0f * margin) / 6 - margin;
            canvas.drawLine(margin, y, width - margin, y, gridPaint); // Horizontal grid line
            if (i==6) canvas.drawText("0dB", 0, y + margin / 4.0f, textPaint);
            else
				
			canvas.drawText("-" + (60 - 10 * i), 0, y + margin / 4.0f, textPaint);
        }

        // Draw X-axis labels (dB input)
        for (int i = -60; i <= 0; i += 10) {
            // -60 dB lies at margin and 0 dB at width - margin, so each 10 dB step is a sixth of
            // the plotting width.
            float x = margin + (i + 60) * (width - 2.0f * margin) / 60;
            canvas.drawLine(x, margin, x, height - margin, gridPaint); // Vertical grid line
            if (i == 0) canvas.drawText("0dB", x - 15, (float) (height - margin * 0.34), textPaint);
            else
			canvas.drawText(""+i, x - 15, (float) (height - margin * 0.35), textPaint);
        }

        // Draw compression curve
        float prevX = margin, prevY = height - margin;

		// The loop adds 0.1 in float, so rounding accumulates over about 600 steps and the last
		// value tested may fall just short of 0.
		for (float inputDb = -60; inputDb <=0; inputDb = (float) (inputDb + 0.1)) {
            float outputDb = inputDb;
            
            float kneeT1 = (float)(thresholdDb-knee/2);
            float kneeT2 = (float)(thresholdDb+knee/2);
            
            // Compression applies from kneeT1 upward and is skipped entirely when ratio is 1.
            if (!(inputDb < kneeT1) && (ratio != 1) && (thresholdDb != -60) ){
                
                // Inside the knee, the else branch follows a straight line from (kneeT1, kneeT1)
                // to (kneeT2, threshold + (kneeT2 - threshold) / ratio). That line meets the
                // unchanged line below and the compressed line above.
                if ( inputDb > kneeT2 ) outputDb = thresholdDb + (inputDb - thresholdDb) / ratio; // above knee area 
                else 
                {   outputDb=kneeT1+(inputDb - kneeT1)/(kneeT2-kneeT1)*((kneeT2-thresholdDb)/ratio+thresholdDb-kneeT1); // inside knee area  
                }
            }
            outputDb += makeupGain;
            float x = margin + (inputDb + 60) * (width - 2 * margin) / 60;
            // Screen y grows downward, so a higher output dB gives a smaller y; the output axis
            // uses the same -60 to 0 scale as the input.
            float y = height - (outputDb + 60) * (height - 2 * margin) / 60 - margin;

            // Segments are drawn only once x is past the left margin and y is below the top
            // margin. The first point therefore only anchors the line, and output at or above 0 dB
            // after makeup gain is not drawn.
            if (x>margin && y>margin) canvas.drawLine(prevX, prevY, x, y, linePaint);
            prevX = x;
            prevY = y;
        }
   
        return bitmap;
    }

/**
 * Animates textView's size from 1 up toward maxSize in 0.1 steps, then turns the text white. The
 * outer post starts a background thread when the view's queue runs it. That thread posts each size
 * back to the UI thread with a 1 ms pause, so maxSize 20 posts about 190 updates.
 * setTextSize(float) takes scaled pixels.
 */
public static void autoTextResize(TextView textView, float maxSize) {
        // Run this on the main thread because we're changing the UI
        textView.post(() -> {
            // Start a new thread for the text animation
            new Thread(() -> {
                for (float size = 1; size <= maxSize; size += 0.1f) {
                    final float newSize = size;
                    // Update the UI (on main thread) 
                    textView.post(() -> textView.setTextSize(newSize));
                    try {
                        Thread.sleep(1); // Adjust animation speed
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Once the final size is reached, change color to white
                textView.post(() -> textView.setTextColor(Color.WHITE));
            }).start();
        });
    }

  /**
   * For a magnitude at or below threshold, the sample is multiplied by compressionRatio. Above
   * threshold the extra gain tapers to nothing at 32767, so sample 32767 comes back unchanged. For
   * example, threshold 16384, ratio 2 and sample 24576 give overage 8192, which adds 8192 * (1 -
   * 8192/16383) ≈ 4096 and returns 28671. The result is truncated toward zero and is not clamped
   * to the 16-bit range.
   */
  public static int applyCompression(int sample, float compressionRatio, int threshold) {
    float compressedSample;
    if (sample > threshold) {
        float overagePower = sample - threshold;
        float maxPower = 32767 - threshold;   
        compressedSample = sample + overagePower * (1 - overagePower / maxPower) * (compressionRatio - 1);
    } else if (sample < -threshold) { 
        float overagePower = -sample - threshold;
        float maxPower = 32767 - threshold;        
        compressedSample = sample - overagePower * (1 - overagePower / maxPower) * (compressionRatio - 1);
    } else {
        compressedSample = sample * compressionRatio;
    }   
    return (int)compressedSample;
  }
	
/**
 * Maps unsigned 8-bit samples to floats centred on 128: 0 gives about -1.004, 128 gives 0, and 255
 * gives about 0.996.
 */
public static float[] converUnsignedtByteToFloat(byte[] buffer) {

        float[] samples = new float[buffer.length];

            for (int i = 0; i < buffer.length; i++) {
                int bufferSample = buffer[i] & 0xFF; // Convert byte to unsigned int (0-255)
                samples[i] = (bufferSample - 128) / 127.5f; // Normalize to -1.0 to 1.0
            }
        return samples;
        }
			
/**
 * The reverse mapping x * 127.5 + 128, truncated by the int cast and clamped to 0..255: 0 gives
 * 128, 1.0 gives 255, and -1.0 gives 0.
 */
public static byte[] convertFloatToByte(float[] input) {
        byte[] buffer = new byte[input.length];

        for (int i = 0; i < input.length; i++) {
            // Convert float [-1.0, 1.0] to unsigned byte [0-255]
            buffer[i] = (byte) Math.min(255, Math.max(0, (int) (input[i] * 127.5f + 128)));
			// A resulting byte of 59 is always lowered to 58, so no output byte ever holds that
			// value.
			if (buffer[i]==59) buffer[i]=58;
        }
        return buffer;
    }		
			
			
/**
 * Writes each sample from the start of buffer as a signed 16-bit little-endian value, after
 * clamping it to [-1, 1] and scaling by 32767, and returns input.length * 2. buffer must hold that
 * many bytes, or ByteBuffer throws BufferOverflowException. -1.0 becomes -32767, not -32768.
 */
public static int convertFloatToPCM(float[] input, byte[] buffer) {
        final int sampleSizeInBytes = 2; // 16 bits per sample (2 bytes per sample)

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer)
                                          .order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.clear();
        for (float sample : input) {
            // Clamp the value to make sure it stays within [-1, 1]
            sample = Math.max(-1.0f, Math.min(1.0f, sample));
            
            // Scale to range [-32767, 32767]
            short scaledSample = (short) (sample * 32767.0f);
            
            // Write the 16-bit sample as two bytes
            byteBuffer.putShort(scaledSample);
        }

        // Return the total number of bytes written (each sample is 2 bytes)
        return input.length * sampleSizeInBytes;
    }	

	
/**
 * Converts data to 16-bit PCM in buffer. A missing filePath is created with a fresh 44-byte mono
 * header; an existing one has the samples appended and its size fields rewritten, so repeated
 * calls build one growing WAV. The append path expects the existing file to start with this same
 * 44-byte header, and sampleRate is only written when the file is created. buffer must hold 2 *
 * data.length bytes.
 */
public static void saveAudioDataToWave(String filePath, float[] data, int sampleRate, byte[] buffer) throws IOException {
        File file = new File(filePath);
        boolean fileExists = file.exists();
        final int bitsPerSample=16;
        int size=convertFloatToPCM(data, buffer);
		
        if (!fileExists) {
            // If the file does not exist, create it and write the wave file header
            try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {

                writeWaveFileHeader(bufferedOutputStream, bitsPerSample, sampleRate, size);
                bufferedOutputStream.write(buffer, 0,size);
            }
        } else {
            // If the file exists, append the data and update the header sizes
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
                randomAccessFile.seek(randomAccessFile.length());
                randomAccessFile.write(buffer, 0, size);
                // The data size is the file length minus the 44-byte header, measured after the
                // new samples have been written.
                updateDataSize(file, (int) (randomAccessFile.length() - 44));
            }
        }
    }

/**
 * Writes the canonical 44-byte header: 12 bytes of RIFF and WAVE, a 24-byte fmt chunk for mono
 * PCM, and the 8-byte data chunk header. For example, 8000 Hz at 16 bits gives a byte rate of
 * 16000 and a block align of 2.
 */
private static void writeWaveFileHeader(BufferedOutputStream out, int bitsPerSample, int sampleRate, int dataSize) throws IOException {
        int channels = 1; // Mono
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        int blockAlign = channels * (bitsPerSample / 8);

        out.write("RIFF".getBytes());
        // 36 + dataSize is the RIFF chunk size, which is the file length minus the 8 bytes of
        // "RIFF" and this field.
        writeIntLittleEndian(out, 36 + dataSize);
        out.write("WAVE".getBytes());
        out.write("fmt ".getBytes());
        writeIntLittleEndian(out, 16); // Sub-chunk size (16 for PCM)
        writeShortLittleEndian(out, 1); // AudioFormat (1 for PCM)
        writeShortLittleEndian(out, channels);
        writeIntLittleEndian(out, sampleRate);
        writeIntLittleEndian(out, byteRate);
        writeShortLittleEndian(out, blockAlign);
        writeShortLittleEndian(out, bitsPerSample);

        out.write("data".getBytes());
        writeIntLittleEndian(out, dataSize);
    }

    /**
     * Patches the RIFF size at offset 4 and the data size at offset 40. Both offsets hold only for
     * the canonical layout that writeWaveFileHeader produces.
     */
    private static void updateDataSize(File file, int dataSize) throws IOException {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
            randomAccessFile.seek(4);
            // file.length() is read through the File object while this second handle is open, so
            // it already includes the bytes the caller just appended.
            writeIntLittleEndian(randomAccessFile, (int) file.length() - 8);

            randomAccessFile.seek(40);
            writeIntLittleEndian(randomAccessFile, dataSize);
        }
    }

    /**
     * Writes value low byte first. write(int) keeps only the low 8 bits of each shifted value, so
     * 0x12345678 is written as 78 56 34 12.
     */
    private static void writeIntLittleEndian(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    /**
     * Same byte order for RandomAccessFile, which is not an OutputStream and so needs its own
     * overload.
     */
    private static void writeIntLittleEndian(RandomAccessFile out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    /**
     * Two-byte little-endian form used for the 16-bit header fields.
     */
    private static void writeShortLittleEndian(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /**
     * Builds a readable report of the first 44 bytes of a WAV file, decoding fields at canonical
     * offsets and showing expected values beside them. A file shorter than 44 bytes leaves the
     * rest of the buffer zero. The four-letter IDs are decoded with the platform default charset.
     */
    public static String readWaveHeader(String filePath) throws IOException {
        StringBuilder result = new StringBuilder();
        result.append("\ud83c\udfb5 **WAV File Header Information** \ud83c\udfb5\n");
        result.append("File Path: ").append(filePath).append("\n\n");

        try (FileInputStream fis = new FileInputStream(new File(filePath))) {
            byte[] buffer = new byte[44]; // WAV header is 44 bytes
            fis.read(buffer);

            result.append("\ud83d\udd39 RIFF Chunk\n")
                  .append("ChunkID: ").append(new String(buffer, 0, 4)).append(" (Should be \"RIFF\")\n")
                  .append("ChunkSize: ").append(getIntLittleEndian(buffer, 4)).append("\n")
                  .append("Format: ").append(new String(buffer, 8, 4)).append(" (Should be \"WAVE\")\n\n");

            result.append("\ud83d\udd39 fmt Subchunk\n")
                  .append("Subchunk1ID: ").append(new String(buffer, 12, 4)).append(" (Should be \"fmt \")\n")
                  .append("Subchunk1Size: ").append(getIntLittleEndian(buffer, 16)).append(" (Should be 16 for PCM)\n")
                  .append("AudioFormat: ").append(getShortLittleEndian(buffer, 20)).append(" (Should be 1 for PCM)\n")
                  .append("NumChannels: ").append(getShortLittleEndian(buffer, 22)).append(" (Mono=1, Stereo=2)\n")
                  .append("SampleRate: ").append(getIntLittleEndian(buffer, 24)).append(" (Hz, Expected Range: 8000-192000)\n")
                  .append("ByteRate: ").append(getIntLittleEndian(buffer, 28)).append("\n")
                  .append("BlockAlign: ").append(getShortLittleEndian(buffer, 32)).append("\n")
                  .append("BitsPerSample: ").append(getShortLittleEndian(buffer, 34)).append("\n\n");

            result.append("\ud83d\udd39 data Subchunk\n")
                  .append("Subchunk2ID: ").append(new String(buffer, 36, 4)).append(" (Should be \"data\")\n")
                  .append("Subchunk2Size: ").append(getIntLittleEndian(buffer, 40)).append(" (Audio Data Size)\n");
        }

        return result.toString();
    }

    /**
     * Little-endian 32-bit read; values of 2^31 or more come back negative.
     */
    private static int getIntLittleEndian(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) |
               ((buffer[offset + 1] & 0xFF) << 8) |
               ((buffer[offset + 2] & 0xFF) << 16) |
               ((buffer[offset + 3] & 0xFF) << 24);
    }

    /**
     * Little-endian 16-bit read, returned as an unsigned value from 0 to 65535.
     */
    private static int getShortLittleEndian(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) |
               ((buffer[offset + 1] & 0xFF) << 8);
    }

/**
 * Returns a new array scaled so that the peak magnitude equals 10^(desiredHeadroomDb/20). For
 * example, -3 dB targets about 0.708, so a peak of 0.5 gets a gain of about 1.416. An all-zero or
 * empty input uses gain 1 and is returned as a plain copy.
 */
public static float[] normalizeAudio(float[] input, int desiredHeadroomDb) {
        int length = input.length;
        float[] output = new float[length];

        // Find the peak value of the input
        float peak = 0.0f;
        for (float sample : input) {
            peak = Math.max(peak, Math.abs(sample));
        }

        // Calculate the gain required to reach the desired headroom
        float desiredHeadroom = (float) Math.pow(10, desiredHeadroomDb / 20.0);
        float gain = peak > 0.0f ? desiredHeadroom / peak : 1.0f;

        // Apply gain to normalize the audio
        for (int i = 0; i < length; i++) {
            output[i] = input[i] * gain;
        }

        return output;
    }

}
