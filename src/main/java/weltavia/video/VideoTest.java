/*
 * Measures streaming quality over one TCP connection by sending RTSP SETUP, DESCRIBE and PLAY
 * requests through RTSPConnection, then reading '$'-framed interleaved packets into per-packet
 * arrays indexed by each packet's sequence number. The read loop in runTest ends when both
 * described channels send an end marker, when stopTest clears the running flag, on a read failure,
 * or three seconds past the test duration. computeStats then derives delay, jitter, discard, loss
 * and per-packet deadline figures from those arrays. The getters, getResults and getDetailResults
 * expose the figures, so they are meaningful only after runTest has returned.
 */
package weltavia.video;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

import myspeedserver.rta.AgentTest;
import myspeedserver.rta.ErrorCode;
import myspeedserver.rta.RTAPluginTest;
import myspeedserver.rta.Util;

/**
 * Test plugin used to test the video plugin of the MySpeed Server.
 * 
 */
public class VideoTest extends RTAPluginTest {
  /**
   * Values of state: STATE_NEW until runTest begins, STATE_RUNNING while it runs, and
   * STATE_FINISHED from runTest's finally block, so failed runs also finish.
   */
  public static final int STATE_NEW = 1;
  public static final int STATE_RUNNING = 2;
  public static final int STATE_FINISHED = 3;

  /**
   * The port comes from the "video.port" option with a default of -1; runTest's catch block tests
   * port > 0 to choose between the firewall error and the disabled-by-server error.
   */
  private String host;
  private int port;
  /**
   * Per-channel settings: bpp and pps are sent in the URL, pps also sizes the packet arrays and
   * spaces the deadlines, and a pps of 0 makes the channel count as disabled.
   */
  private int videoBpp;
  private int videoPps;
  private int videoSdt;
  /**
   * Packets whose transit minus the channel's buffer length exceeds this many ms are counted as
   * discards by discardPercent.
   */
  private int videoCdt;
  private int audioBpp;
  private int audioPps;
  private int audioSdt;
  private int audioCdt;
  /**
   * Leading slots whose arrival time is no later than startTime + omitMs are skipped by
   * computeStats; unreceived slots hold -1 and are skipped as well when they lead.
   */
  private int omitMs;

  /**
   * The delay since PLAY of the first packet received after the skipped slots, set by
   * firstArrivalOffset; it is subtracted as a skew in discards, deadlines and the printed report.
   */
  private long videoBufferLength;
  private long audioBufferLength;
  /**
   * Index returned by the previous markPackets call; missing slots below it are marked lost even
   * while the test is still running.
   */
  private int videoLastIndex=0;
  private int audioLastIndex=0;

  /**
   * The numsecs option converted to ms, so the default of 10 gives 10000.
   */
  private int durationMs;

  // Working values
  private long startTime;

  // Results
  private int percentDone;
  /**
   * The ms since PLAY at the most recent packet read, updated on every loop pass.
   */
  private int elapsedMs;
  /**
   * Request times in ms, each measured around RTSPConnection.execute; rtt covers opening the
   * socket and setting its buffer size.
   */
  private int setupTime;
  private int describeTime;
  private int playTime;
  private int rtt;
  /**
   * The largest gap in ms between arrival times of successive received slots, taken in sequence
   * order rather than arrival order.
   */
  private int maxDelay;

  /**
   * AvgDelay is the mean transit of received packets and Jitter the mean absolute deviation from
   * it. SendDev and SJitter are the same figures over packet tags, or -1 when the last packet
   * lacked the marker value. Loss is an integer percent and Discards a percent.
   */
  private double audioJitter;
  private double audioAvgDelay;
  private double audioSJitter;
  private double audioSendDev;
  private int audioLoss;
  private double audioDiscards;
  private double videoJitter;
  private double videoAvgDelay;
  private double videoSJitter;
  private double videoSendDev;
  private int videoLoss;
  private double videoDiscards;

  /**
   * Audio arrays hold one slot per expected packet and are allocated in runTest. Sizes and arrival
   * times start at -1, so a slot that never got a packet stays recognizable. audioDelays receives
   * the transit array from computeStats.
   */
  private int[] audioDelays;
  private int[] audioSizes;
  private int[] audioTimes;
  private int[] audioTags;
  private long[] audioPacketTimes;
  private long[] audioArrivalTimes;
  private long[] audioDeadlines;
  /**
   * Reorders counts discards and is read by markPackets as a duplicate mark. Late, OnTime, Dup and
   * Lost accumulate bpp per slot, and Handled keeps a slot from being classified twice.
   */
  private int[] audioReorders;
  private int[] audioLate;
  private int[] audioOnTime;
  private int[] audioDup;
  private int[] audioLost;
  private boolean[] audioHandled;


  /**
   * Video counterparts of the audio arrays, filled and read the same way.
   */
  private int[] videoDelays;
  private int[] videoSizes;
  private int[] videoTimes;
  private int[] videoTags;
  private long[] videoPacketTimes;
  private long[] videoArrivalTimes;
  private long[] videoDeadlines;
  private int[] videoReorders;
  private int[] videoLate;
  private int[] videoOnTime;
  private int[] videoDup;
  private int[] videoLost;
  private boolean[] videoHandled;


  private int state = STATE_NEW;
  /**
   * The socket and its streams are opened by runTest and closed in its finally block, and
   * readPacket reads from inputStream.
   */
  private Socket socket;
  private PushbackInputStream inputStream;
  private OutputStream outputStream;
  private boolean running;

  /**
   * Null means no error; getResults returns null whenever this is set.
   */
  private ErrorCode lastError;

  /**
   * RTSP sequence number, incremented once per request including TEARDOWN.
   */
  private int cseq = 0;

  /**
   * Fields of the last frame read by readPacket. A negative packetSeq marks the end of that
   * channel, and computeStats consults packetMagic (the last packet's value) to decide whether
   * tags are meaningful.
   */
  private int packetChannel = 0;
  private int packetLength = 0;
  private int packetSeq = 0;
  private int packetMagic = 0;
  private int packetTime = 0;
  private int packetTag = 0;

  /**
   * CONSTRUCTOR
   */
  public VideoTest(Hashtable options, AgentTest parent) {
    // Options are read once here; runTest uses them later without rereading.
    super(options, parent);

    host = getHost();
    port = getMssOption("video.port", -1);

    videoBpp  = getTestOption("videobpp", 160);
    videoPps  = getTestOption("videopps", 20);
    videoSdt  = getTestOption("videosdt", 500);
    videoCdt  = getTestOption("videocdt", 100);
    audioBpp  = getTestOption("audiobpp", 32);
    audioPps  = getTestOption("audiopps", 20);
    audioSdt  = getTestOption("audiosdt", 500);
    audioCdt  = getTestOption("audiocdt", 100);
    durationMs = 1000 * getTestOption("numsecs", 10);
    omitMs = getTestOption("omitms", 0);
  }


  /**
   * Returns 0 without any other work.
   */
  public int doMore(int major) {
    return 0;
  }

  // Accessor Methods


  public int getAudioBpp() {
    return audioBpp;
  }

  public int getAudioPps() {
    return audioPps;
  }

  public int getVideoBpp() {
    return videoBpp;
  }

  public int getVideoPps() {
    return videoPps;
  }

  public int getDurationMs() {
    return durationMs;
  }

  public int getSetupTime() {
    return setupTime;
  }

  public int getDescribeTime() {
    return describeTime;
  }

  public int getPlayTime() {
    return playTime;
  }

  public int getRtt() {
    return rtt;
  }


  public int getMaxDelay() {
    return maxDelay;
  }


  public double getAudioJitter() {
    return audioJitter;
  }

  public double getAudioSJitter() {
    return audioSJitter;
  }

  public int getAudioLoss() {
    return audioLoss;
  }

  public double getAudioDiscards() {
    return audioDiscards;
  }

  public double getVideoJitter() {
    return videoJitter;
  }

  public double getVideoSJitter() {
    return videoSJitter;
  }

  public int getVideoLoss() {
    return videoLoss;
  }

  public double getVideoDiscards() {
    return videoDiscards;
  }

  public int[] getAudioDelays() {
    return audioDelays;
  }

  public int[] getAudioSizes() {
    return audioSizes;
  }

  public int[] getAudioTimes() {
    return audioTimes;
  }

  public int[] getVideoDelays() {
    return videoDelays;
  }

  public int[] getVideoSizes() {
    return videoSizes;
  }

  public int[] getVideoTimes() {
    return videoTimes;
  }





  public int getState() {
    return state;
  }

  /**
   * A channel counts as enabled only when its packets-per-second value is positive.
   */
  public boolean isAudioEnabled() {
    return audioPps > 0;
  }

  public boolean isVideoEnabled() {
    return videoPps > 0;
  }

  public int getPercentComplete() {
    return percentDone;
  }

  public int getElapsedMs() {
    return elapsedMs;
  }

  public ErrorCode getErrorCode() {
    return lastError;
  }

  private String buildUrl() {
    return "rtsp://v." + videoPps + "." + videoBpp + "." + videoSdt + ".a." + audioPps + "." + audioBpp + "." + audioSdt + ".t." + durationMs;
  }

  /**
   * Starts the RTSP test.
   */
  public void runTest() {
    // Clears any earlier error so a rerun starts clean.
    running = true;
    state = STATE_RUNNING;
    lastError = null;
    String url = buildUrl();
    String sessionId = null;

    try {
      long connectStart = Util.time();
      socket = new Socket(host, port);
      // Applied before rtt is taken, so rtt includes this call as well as the connect.
      SocketUtil.setBufferSize(socket, 0x10000);
      rtt = (int) (Util.time() - connectStart);
      OUT("Socket connection established ("+host+":"+port+")");
      // readPacket takes 4 bytes at a time from this stream, so any non-frame data is consumed in
      // 4-byte steps.
      inputStream = new PushbackInputStream( socket.getInputStream() );
      outputStream = socket.getOutputStream();
      boolean success = true;
      RTSPConnection connection = null;

      // Each RTSP phase runs only if the previous one succeeded and stopTest has not been called;
      // a failure records error code 2, 3 or 4 and skips the rest.
      if(running && success) {
        OUT("Performing SETUP (url="+url+", cseq="+cseq+")");
        long requestStart = Util.time();
        connection = new RTSPConnection(socket, "SETUP", url, cseq++, null);
        connection.execute();
        setupTime = (int) (Util.time() - requestStart);
        sessionId = connection.getHeader("Session");
        int status = connection.getStatus();
        OUT("sessionid="+sessionId+", status="+status);
        // SETUP succeeds only with status 200 and a Session header, whose value is passed to every
        // later request.
        success = sessionId!=null && status==200;
        if(!success)
          setError((short) 2, "Unable to set up the RTSP connection. Is a firewall or proxy server interfering with this connection?", null);
      }

      int audioChannel = -1;
      int videoChannel = -1;

      if(running && success) {
        OUT("Performing DESCRIBE (url="+url+", cseq="+cseq+")");
        long requestStart = Util.time();
        connection = new RTSPConnection(socket, "DESCRIBE", url, cseq++, sessionId);
        connection.execute();
        describeTime = (int) (Util.time() - requestStart);
        byte[] response = connection.getBody();
        // Each body line is split at its first '='; an "m" line such as "m=video 1" sets
        // videoChannel to 1. A non-numeric channel throws, and the outer catch reports it.
        StringTokenizer st = new StringTokenizer(new String(response), "\r\n");
        while(running && st.hasMoreTokens()) {
          String string = st.nextToken();
          int index = string.indexOf('=');
          if(index>0) {
            String cmd = string.substring(0, index).trim();
            String value = string.substring(index+1).trim();
            if("m".equals(cmd)) {
              StringTokenizer st2 = new StringTokenizer(value, " ");
              String type = st2.nextToken().toLowerCase();
              if("audio".equals(type))
                audioChannel = Integer.parseInt(st2.nextToken());
              else if("video".equals(type))
                videoChannel = Integer.parseInt(st2.nextToken());
            }
          }
          OUT("DESCRIBE info: " + string);
        }
        OUT("audiochannel="+audioChannel+", videochannel="+videoChannel);
        // At least one channel must be described; a missing one is treated as already finished
        // below.
        success = audioChannel != -1 || videoChannel != -1;
        if(!success)
          setError((short) 3, "Unable to obtain an audio or video channel. Is a firewall or proxy server interfering with this connection?", null);
      }
      if(running && success) {
        long requestStart = Util.time();
        connection = new RTSPConnection(socket, "PLAY", url, cseq++, sessionId);
        connection.execute();
        playTime = (int) (Util.time() - requestStart);
        int status = connection.getStatus();
        success = status == 200;
        if(!success)
          setError((short) 4, "Unable to action the PLAY request. Is a firewall or proxy server interfering with this connection?", null);
      }

      if(running && success) {
        startTime = Util.time();
        boolean audioDone = audioChannel == -1; // If no audio need done
        boolean videoDone = videoChannel == -1; // If no video need done
        // Slots expected per channel, e.g. 20 pps for 10000 ms gives 200.
        int videoCount = videoPps * durationMs / 1000;
        int audioCount = audioPps * durationMs / 1000;
        videoTimes = new int[videoCount];
        videoSizes = new int[videoCount];
        videoArrivalTimes = new long[videoCount];
        videoDeadlines = new long[videoCount];
        videoLate = new int[videoCount];
        videoOnTime = new int[videoCount];
        videoDup = new int[videoCount];
        videoLost = new int[videoCount];
        videoReorders = new int[videoCount];
        videoHandled = new boolean[videoCount];
        videoTags = new int[videoCount];
        videoPacketTimes = new long[videoCount];
        audioTimes = new int[audioCount];
        audioSizes = new int[audioCount];
        audioArrivalTimes = new long[audioCount];
        audioDeadlines = new long[audioCount];
        audioOnTime = new int[audioCount];
        audioLate = new int[audioCount];
        audioDup = new int[audioCount];
        audioLost = new int[audioCount];
        audioReorders = new int[audioCount];
        audioHandled = new boolean[audioCount];
        audioTags = new int[audioCount];
        audioPacketTimes = new long[audioCount];
        
        // Arrival delay minus the server's send time, per packet
        int[] videoTransit = new int[videoCount];
        int[] audioTransit = new int[audioCount];
        
        // The -1 sentinels let later passes tell missing slots from received ones.
        for(int i=0; i<videoCount; i++) {
          videoSizes[i] = -1;
          videoArrivalTimes[i] = -1;
        }
        for(int i=0; i<audioCount; i++) {
          audioSizes[i] = -1;
          audioArrivalTimes[i] = -1;
        }
        // Highest sequence number seen per channel, used only for progress.
        int videoMax = 0;
        int audioMax = 0;

        // Stops when stopTest is called, when both channels have ended, when a read fails (the
        // connection is lost), or at durationMs + 3000 ms past PLAY. The time and the stop are
        // checked only between packets.
        while(running && (audioDone==false || videoDone==false) && Util.time() < startTime + durationMs + 3000) {
          try {
            // A return of -1 (non-'$' header) leaves the packet fields unchanged and records
            // nothing, but the time check still runs.
            int length = readPacket();
            long time = Util.time();
            int delay = (int) (time - startTime);
            elapsedMs = delay;
            if(length!=-1) {
              // End markers may arrive before all packets; a channel ends only by its marker or by
              // the loop's exit.
              if(packetSeq<0) {
                if(packetChannel == audioChannel)
                  audioDone = true;
                if(packetChannel == videoChannel)
                  videoDone = true;
              }
              else if(packetChannel == audioChannel && packetSeq < audioSizes.length) {
                audioTimes[packetSeq] = delay;
                audioArrivalTimes[packetSeq] = time;
                // Transit is the arrival delay since PLAY minus the server's time field, e.g.
                // arriving at 350 ms with time 300 gives 50.
                audioTransit[packetSeq] = delay - packetTime;
                audioPacketTimes[packetSeq] = packetTime;
                audioSizes[packetSeq] = packetLength;
                audioTags[packetSeq] = packetTag;
                audioMax = Math.max(packetSeq, audioMax);
              }
              else if(packetChannel == videoChannel && packetSeq < videoSizes.length) {
                videoTimes[packetSeq] = delay;
                videoArrivalTimes[packetSeq] = time;
                videoTransit[packetSeq] = delay - packetTime;
                videoPacketTimes[packetSeq] = packetTime;
                videoSizes[packetSeq] = packetLength;
                videoTags[packetSeq] = packetTag;
                videoMax = Math.max(packetSeq, videoMax);
              }
            }
            int vpc = videoCount > 0 ? (videoMax * 100 / videoCount) : 100;
            int apc = audioCount > 0 ? (audioMax * 100 / audioCount) : 100;
            percentDone = Math.min(100, Math.min(vpc,apc));
          }
          catch (Exception x) {
            x.printStackTrace();
            break;
          }
        }

        // Set before computeStats because markPackets counts every missing slot as lost only once
        // percentDone is 100.
        percentDone = 100;
        // Get delays
        
        int maxVideo = 0;
        int maxAudio = 0;
        // Only slots with a positive size count; e.g. arrivals at 100, 150 and 400 ms give a
        // largest gap of 250.
        int lastTime = -1;
        for(int i=0; i<videoArrivalTimes.length; i++) {
          int arrivalTime = -1;
          if(videoSizes[i]>0) arrivalTime = videoTimes[i];
          if(arrivalTime!=-1) {
            if(lastTime>=0)
              maxVideo = Math.max(arrivalTime-lastTime, maxVideo);
            lastTime = arrivalTime;
          }
        }
        for(int i=0; i<audioArrivalTimes.length; i++) {
          int arrivalTime = -1;
          if(audioSizes[i]>0) arrivalTime = audioTimes[i];
          if(arrivalTime!=-1) {
            if(lastTime>=0)
              maxAudio = Math.max(arrivalTime-lastTime, maxAudio);
            lastTime = arrivalTime;
          }
        }
        maxDelay = Math.max(maxAudio, maxVideo);
        
        // Transit arrays are passed with their own lengths, so computeStats always reaches its
        // branch that publishes them as the delay arrays.
        computeStats(videoTransit, videoTags, videoSizes, videoTransit.length, videoArrivalTimes, videoReorders, videoHandled,
            audioTransit, audioTags, audioSizes, audioTransit.length, audioArrivalTimes, audioReorders, audioHandled);

        OUT("Timings:");
        OUT("SETUP:    " + setupTime + " ms");
        OUT("DESCRIBE: " + describeTime + " ms");
        OUT("PLAY:     " + playTime + " ms");
        OUT("RTT:      " + rtt + " ms");
        OUT("");

        // One fortieth of the test, at least 20 ms: 10000 ms gives 250 ms buckets, and at 20 pps
        // that is 250 / 50 = 5 packets per bucket.
        long bucketMs = Math.max(getDurationMs()/40, 20);
        long videoPacketsPerBucket = (long)(bucketMs/(1000.0/videoPps));
        long audioPacketsPerBucket = (long)(bucketMs/(1000.0/audioPps));
        
        OUT("Bucket ms:\t" + bucketMs);
        OUT("Vppb:\t" + videoPacketsPerBucket);
        OUT("Vbpb:\t" + videoBpp);
        OUT("Vpps:\t" + videoPps);
        OUT("Vca:\t" + (int)Math.abs(videoAvgDelay) + " ms");
        OUT("Vcj:\t" + (int)videoJitter + " ms");
        OUT("Vsa:\t" + (int)Math.abs(videoSendDev) + " ms");
        OUT("Vsj:\t" + (int)videoSJitter + " ms");
        OUT("Vd:\t" + videoCdt + " ms");
        OUT("Vbl:\t" + videoBufferLength + " ms");
        
        OUT("Packet times: (note 'sent' is based on server clock; 'received' on client)");
        // Columns are index, expected send offset, server time, arrival ms since PLAY, transit
        // less buffer length (not for slot 0), source bucket, arrival bucket and deadline. Missing
        // slots print "-".
        OUT("#\tE\tS\tR\tD\tB\tA\tU");
        for(int i=0; i<videoCount; i++) {
          int delta = (int)(i*(1000.0/videoPps));
          // At 20 pps with 250 ms buckets, slot 7 has offset 350 and source bucket 7 / 5 = 1.
          int sourceBucket = (int)(i/(((float)bucketMs/(1000.0/videoPps))));
          int bucket = (int)((float)(videoTimes[i]-videoBufferLength)/bucketMs);

          OUT("  " + i + "\t" + delta + "\t"
              + (videoArrivalTimes[i] == -1 ? "-" : ""+(videoPacketTimes[i])) + "\t"
              + (videoArrivalTimes[i] == -1 ? "-" : ""+(videoTimes[i])) + "\t"
              + (videoArrivalTimes[i] == -1 ? "-" : ""+(videoTransit[i]-(i>0?videoBufferLength:0))) + "\t"
              + (sourceBucket) + "\t"
              + (videoArrivalTimes[i] == -1 ? "-" : ""+(bucket)) + "\t"
              + (videoArrivalTimes[i] == -1 ? "-" : ""+(videoDeadlines[i]))
              );
        }
        OUT("Appb:\t" + audioPacketsPerBucket);
        OUT("Abpp:\t" + audioBpp);
        OUT("Apps:\t" + audioPps);
        OUT("Aca:\t" + (int)Math.abs(audioAvgDelay) + " ms");
        OUT("Acj:\t" + (int)audioJitter + " ms");
        OUT("Asa:\t" + (int)Math.abs(audioSendDev) + " ms");
        OUT("Asj:\t" + (int)audioSJitter + " ms");
        OUT("Ad:\t" + audioCdt + " ms");
        OUT("Abl:\t" + audioBufferLength + " ms");
        for(int i=0; i<audioCount; i++) {
          int delta = (int)(i*(1000.0/audioPps));
          int sourceBucket = (int)(i/(((float)bucketMs/(1000.0/audioPps))));
          int bucket = (int)((float)(audioTimes[i]-audioBufferLength)/bucketMs);
          OUT("  " + i + "\t" + delta + "\t"
              + (audioArrivalTimes[i] == -1 ? "-" : ""+(audioPacketTimes[i])) + "\t"
              + (audioArrivalTimes[i] == -1 ? "-" : ""+(audioTimes[i])) + "\t"
              + (audioArrivalTimes[i] == -1 ? "-" : ""+(audioTransit[i]-(i>0?audioBufferLength:0))) + "\t"
              + (sourceBucket) + "\t"
              + (audioArrivalTimes[i] == -1 ? "-" : ""+(bucket)) + "\t"
              + (audioArrivalTimes[i] == -1 ? "-" : ""+(audioDeadlines[i]))
              );
        }
      }
    }
    catch(Exception x) {
      // A non-positive port means none was configured, which the message reports as video testing
      // being disabled.
      if(port>0)
        setError((short) 1,
            "The test could not be completed - is a firewall blocking port " + port + "?",
            "error="+x);
      else
        setError((short) 5,
            "Video testing is currently disabled by the server",
            null);

      x.printStackTrace();
    }
    finally {
      // Attempt to send TEARDOWN
      try {
        // TEARDOWN is sent only when SETUP returned a session; any failure is ignored so the
        // closes below still run.
        if(sessionId!=null) {
          RTSPConnection connection = new RTSPConnection(socket, "TEARDOWN", url, cseq++, sessionId);
          connection.execute();
        }
      }
      catch(Exception x) {}

      // Attempt to close connection
      try {
        // Each close has its own try so that a null stream (when the socket never opened) or a
        // failing close does not skip the others.
        inputStream.close();
      }
      catch(Exception x) {}
      try {
        outputStream.close();
      }
      catch(Exception x) {}
      try {
        socket.close();
      }
      catch(Exception x) {}
      percentDone = 100;
      // Set last so callers polling getState see FINISHED only after cleanup.
      state = STATE_FINISHED;
    }

  }

  /**
   * Frame header: '$', a channel byte, then a big-endian 16-bit body length raised to at least 8.
   * The body holds seq at 0, time at 4, a marker int at 8, and a 16-bit tag at 12 when the marker
   * matches. Fields the body is too short for keep earlier values, e.g. an 8-byte body leaves
   * packetMagic from the previous packet and sets the tag to -1.
   */
  private int readPacket() throws IOException {
    byte[] data;
    byte[] packetData = new byte[4];

    readFully(packetData);
    if(packetData[0] == '$') {
      // Interleaved packet
      packetChannel = packetData[1];
      packetLength = Math.max(8, readShort(packetData, 2));
      int length = packetLength;
      if(length>0) {
        data = new byte[length];
        readFully(data);
        if(length>=4)
          packetSeq = readInt(data, 0);
        length-=4;
        if(length>=4)
          packetTime = readInt(data, 4);
        length-=4;
        if(length>=4)
          packetMagic = readInt(data, 8);
        length-=4;
        if(length>=2)
          packetTag = packetMagic == 0x12345678 ? readShort(data, 12) : -1;
        else
          packetTag = -1;
        length-=4;
      }
      return packetLength;
    }
    return -1;
  }

  /**
   * Per channel, startIndex counts the leading slots to skip, then the steps run in a fixed order.
   * discardPercent must precede markPackets because it fills the reorder counts that markPackets
   * reads, and firstArrivalOffset must precede both because they use its buffer length.
   */
  private void computeStats(int[] videoResponseDelays, int[] videoResponseTags, int[] videoResponseSizes, int videoResponseCount, long[] videoResponseTimes, int[] videoReordered, boolean[] videoResponseHandled, 
      int[] audioResponseDelays, int[] audioResponseTags, int[] audioResponseSizes, int audioResponseCount, long[] audioResponseTimes, int[] audioReordered, boolean[] audioResponseHandled) {
    if(videoResponseDelays != null && videoResponseSizes != null && videoResponseCount > 0 && videoResponseDelays.length > 0) {
      int validCount = Math.min(videoResponseDelays.length, videoResponseCount);
      int startIndex = 0;
      for(int i=0; i<validCount; i++) {
        if(videoResponseTimes[i] > startTime + omitMs)
          break;
        startIndex++;
      }
      videoAvgDelay = meanDelay(videoResponseDelays, videoResponseSizes, validCount, startIndex);
      videoJitter = meanAbsJitter(videoAvgDelay, videoResponseDelays, videoResponseSizes, validCount, startIndex);
      videoSendDev = packetMagic == 0x12345678 ? meanDelay(videoResponseTags, videoResponseSizes, validCount, startIndex) : -1;
      videoSJitter = packetMagic == 0x12345678 ? meanAbsJitter(videoSendDev, videoResponseTags, videoResponseSizes, validCount, startIndex) : -1;
      videoBufferLength = firstArrivalOffset(validCount, startIndex, videoTimes, videoSizes);
      videoDiscards = discardPercent(videoAvgDelay, videoResponseDelays, videoResponseSizes, validCount, videoCdt, startIndex, videoReordered, videoTimes, videoBufferLength);
      videoLoss = lossPercent(videoResponseSizes, validCount, startIndex);
      videoLastIndex = markPackets(videoLastIndex, validCount, startIndex, videoPps, videoBpp, 
          videoResponseTimes, videoReorders, 
          videoLate, videoOnTime, videoDup, videoLost, videoResponseHandled, 
          videoTimes, videoSizes, videoBufferLength, videoDeadlines);
      if(videoResponseCount == videoResponseDelays.length) {
        videoDelays = videoResponseDelays;
        videoSizes = videoResponseSizes;
      }
    }
    if(audioResponseDelays != null && audioResponseSizes != null && audioResponseCount > 0 && audioResponseDelays.length > 0) {
      int validCount = Math.min(audioResponseDelays.length, audioResponseCount);
      int startIndex = 0;
      for(int i=0; i<validCount; i++) {
        if(audioResponseTimes[i] > startTime + omitMs)
          break;
        startIndex++;
      }
      audioAvgDelay = meanDelay(audioResponseDelays, audioResponseSizes, validCount, startIndex);
      
      audioJitter = meanAbsJitter(audioAvgDelay, audioResponseDelays, audioResponseSizes, validCount, startIndex);
      
      audioSendDev = packetMagic == 0x12345678 ? meanDelay(audioResponseTags, audioResponseSizes, validCount, startIndex) : -1;
      
      audioSJitter = packetMagic == 0x12345678 ? meanAbsJitter(audioSendDev, audioResponseTags, audioResponseSizes, validCount, startIndex) : -1;
      
      audioBufferLength = firstArrivalOffset(validCount, startIndex, audioTimes, audioSizes);
      
      audioDiscards = discardPercent(audioAvgDelay, audioResponseDelays, audioResponseSizes, validCount, audioCdt, startIndex, audioReordered, audioTimes, audioBufferLength);

      audioLoss = lossPercent(audioResponseSizes, validCount, startIndex);
      
      audioLastIndex = markPackets(audioLastIndex, validCount, startIndex, audioPps, audioBpp, 
          audioResponseTimes, audioReorders, 
          audioLate, audioOnTime, audioDup, audioLost, audioResponseHandled, 
          audioTimes, audioSizes, audioBufferLength, audioDeadlines);
      if(audioResponseCount == audioResponseDelays.length) {
        audioDelays = audioResponseDelays;
        audioSizes = audioResponseSizes;
      }
    }
  }

  /**
   * Returns the arrival delay since PLAY of the first received slot at or after startIndex, or 0
   * if none arrived.
   */
  private long firstArrivalOffset(int validCount, int startIndex, int[] responseDelays, int[] responseSizes) {
    long offset = 0;
    for(int i=startIndex; i<validCount; i++) {
      if(responseSizes[i]>0) {
        offset = responseDelays[i];
        break;
      }
    }
    return offset;
  }

  /**
   * Deadline is the end of the bucket holding the slot's expected send offset plus sourceSkew; at
   * 20 pps with 250 ms buckets and skew 40, slot 7 (offset 350) gets 2 * 250 + 40 = 540. Slots are
   * classified in priority order lost, duplicate, late, then on time, each adding bpp. The return
   * value is the last received slot handled, or 0.
   */
  private int markPackets(int lastIndex, int validCount, int startIndex, int pps, int bpp, 
      long[] responseTimes, int[] reorders, 
      int[] responseLates, int[] responseOnTimes, int[] responseDups, int[] responseLosts, boolean[] responseHandled,
      int[] responseDelays, int[] responseSizes, long sourceSkew, long[] responseDeadlines) {
    long bucketMs = Math.max(getDurationMs()/40, 20);
    int lateCount = 0;
    int handledIndex = 0;

    for(int i=startIndex; i<validCount; i++) {
      if(!responseHandled[i]) {
        long deadline = (((int)(i*(1000.0/pps))/bucketMs) + 1) * bucketMs + sourceSkew;
        responseDeadlines[i] = deadline;
        if(responseTimes[i] == -1) {
          // A missing slot is left open while the test runs and lies beyond the previous handled
          // index, since its packet may still come.
          if(percentDone==100 || i < lastIndex) {
            responseLosts[i]+=bpp;
            responseHandled[i] = true;
          }
        }
        else if(reorders[i] > 0) {
          responseDups[i]+=bpp;
          responseHandled[i] = true;
          handledIndex = i;
        }
        else if(responseTimes[i] > startTime + deadline) {
          responseLates[i]+=bpp;
          responseHandled[i] = true;
          handledIndex = i;
        }
        else {
          responseOnTimes[i]+=bpp;
          responseHandled[i] = true;
          handledIndex = i;
        }
      }
    }
    return handledIndex;
  }

  /**
   * Returns the mean absolute difference from avgDelay over received slots, or -1 when none were
   * received.
   */
  private double meanAbsJitter(double avgDelay, int[] responseDelays, int[] responseSizes, int validCount, int startIndex) {
    double delay = 0;
    int count = 0;
    for(int i=startIndex; i<validCount; i++) {
      if(responseSizes[i]>0) {
        delay += Math.abs(responseDelays[i] - avgDelay);
        count++;
      }
    }
    return count>0 ? delay/count : -1;
  }

  /**
   * Counts missing slots after startIndex but divides by all validCount slots, e.g. 10 missing of
   * 200 gives 5.
   */
  private int lossPercent(int[] responseSizes, int validCount, int startIndex) {
    int lost = 0;
    for(int i=startIndex; i<validCount; i++) {
      if(responseSizes[i]<=0)
        lost++;
    }
    return validCount>0 ? lost*100/validCount : 0;
  }

  /**
   * Returns the mean over received slots only, or 0 when none arrived.
   */
  private double meanDelay(int[] responseDelays, int[] responseSizes, int validCount, int startIndex) {
    double delay = 0;
    int count = 0;
    for(int i=startIndex; i<validCount; i++) {
      if(responseSizes[i]>0) {
        delay += responseDelays[i];
        count++;
      }
    }
    return count > 0 ? delay/count : 0;
  }

  /**
   * A slot counts as discarded when its delay minus sourceSkew exceeds cdt, e.g. 180 - 40 = 140 >
   * 100. Its reorder count is then incremented, and reset to 0 otherwise.
   */
  private double discardPercent(double avgDelay, int[] responseDelays, int[] responseSizes, int validCount, int cdt, int startIndex, int[] reorders, int[] sourceTimes, long sourceSkew) {
    if(responseDelays==null || avgDelay==-1)
      return -1;
    int discards = 0;
    int count = 0;
    for(int i=startIndex; i<validCount; i++) {
      if(responseSizes[i]>0) {
         count++;
         if((responseDelays[i]-sourceSkew) > cdt) {
           discards++;
           reorders[i]++;
         }
         else
           reorders[i]=0;
      }
    }
    return count!=0 ? discards*100.0/count : 0;
  }






  /**
   * Blocks until the whole buffer is filled. Throws EOFException at the end of the stream.
   */
  private void readFully(byte[] buffer) throws IOException {
    // InputStream.read may return fewer bytes than asked, so reading repeats until the buffer is
    // full or the stream ends.
    int off=0;
    while(off<buffer.length) {
      int count = inputStream.read(buffer, off, buffer.length-off);
      if(count<0)
        throw new EOFException();
      off += count;
    }
  }

  private short readShort(byte[] buffer, int start) {
    // Big-endian and signed: bytes 0x01 0x2C give 300, while a high first byte gives a negative
    // value.
    return (short) ((buffer[start] << 8 & 0xFF00) | (buffer[start+1] & 0xFF));
  }

  private int readInt(byte[] buffer, int start) {
    // Big-endian 32-bit value, e.g. bytes 00 00 01 2C give 300.
    return (buffer[start] << 24 & 0xFF000000) | (buffer[start+1] << 16 & 0xFF0000) | (buffer[start+2] << 8 & 0xFF00) | (buffer[start+3] & 0xFF);
  }


  public int getTestTimeout() {
    // Test duration in seconds plus 10, e.g. 20 for a 10-second test.
    return (durationMs / 1000) + 10;
  }

  /**
   * Called when the test should be stopped.
   */
  public void stopTest() {
    // The flag is read only between packets and between RTSP phases, so a blocked read still runs
    // to completion or failure.
    running = false;
  }

  /**
   * Gets the test results, ready for sending to the server.
   */
  public String getResults() {
    // Returns null after any recorded error, so partial figures are never submitted.
    if(getErrorCode()!=null)
      return null;

    return "&video.ajitter=" + getAudioJitter()
        + "&video.vjitter=" + getVideoJitter()
        + "&video.asjitter=" + getAudioSJitter()
        + "&video.vsjitter=" + getVideoSJitter()
        + "&video.aloss=" + getAudioLoss()
        + "&video.vloss=" + getVideoLoss()
        + "&video.adiscards=" + getAudioDiscards()
        + "&video.vdiscards=" + getVideoDiscards()
        + "&video.maxdelay=" + getMaxDelay()
        + "&video.rtt=" + getRtt()
        + "&video.setuptime=" + getSetupTime()
        + "&video.describetime=" + getDescribeTime()
        + "&video.playtime=" + getPlayTime()
        ;
  }

  /**
   * Returns the per-packet delays and sizes as URL parameters, for submission to the server.
   * To be called after stopTest() returns.
   */
  public String getDetailResults() {
    // A channel's pair is added only when both its arrays exist, and the result is empty if
    // neither does. The delay values are transit times, and sizes of -1 mark missing packets.
    StringBuffer results = new StringBuffer(0x10000);
    String adel = joinValues(getAudioDelays());
    String aby = joinValues(getAudioSizes());
    String vdel = joinValues(getVideoDelays());
    String vby = joinValues(getVideoSizes());
    if(adel!=null && aby!=null) {
      results.append("&detail.adel=").append(adel);
      results.append("&detail.aby=").append(aby);
    }
    if(vdel!=null && vby!=null) {
      results.append("&detail.vdel=").append(vdel);
      results.append("&detail.vby=").append(vby);
    }
    return results.toString();
  }

  private void setError(short numeric, String msg, String debug) {
    // Replaces any earlier error; debug may be null.
    lastError = new ErrorCode(makeErrorCode(numeric), msg);
    lastError.detail = debug;
  }


  /**
   * Comma-joins the values, e.g. {5,-1,7} gives "5,-1,7". A null array gives null and an empty one
   * gives "".
   */
  private static String joinValues(int[] values) {
    if(values == null)
      return null;
    StringBuffer buffer = new StringBuffer();
    for(int i=0; i<values.length; i++) {
      if(buffer.length()>0)
        buffer.append(',');
      buffer.append(values[i]);
    }
    return buffer.toString();
  }
}
