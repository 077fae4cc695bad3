/*
 * Runs a polling loop that takes Command objects from the front of a FIFO queue filled through
 * addCommand. Only control 301 is acted on: it is held back about 3.5 s (3000 + 501 ms) and
 * appended again, so it keeps cycling until close() clears running. Other commands are dropped
 * once removed. setRemoteServer must be called before a 301 command is taken, because its handling
 * reads the server's click flag.
 */
package com.ralleto.liveviewer;

import java.util.Vector;

/**
 * A thread to send Command to server
 */
public class Commander extends Thread
{
  
  private volatile boolean running;
  private Vector queue = new Vector(); 
  private static int seq = 1000; 
  private static int MAX_PRESET_POINT_BEFOREV34 = 32;
  private RemoteServer server;

  protected Commander(String userSessionNO) { 
  }

  public void setRemoteServer(RemoteServer rServer) {
    this.server = rServer;
  }
  
  public void addCommand(Command c){
      queue.addElement(c);
  }
  
  public boolean isRunning()
  {
    return running;
  }
  
  public void close()
  {
    this.running = false;
  } 
  
  public void run()
  {
      this.running = true;
      // stepcount grows by 501 on each 301 pass and resets once it is past 1000: 0, 501, 1002,
      // then 0 and 501 again.
      int count=1000;
      int interval=501;
      int stepcount=0;

      while (running) { 
          if(queue.isEmpty()){
              try {
                  sleep(500);
              } catch (InterruptedException e) {

              }               
              continue;
          } 

          Command c = (Command) queue.elementAt(0);
          if(c == null)
              continue;

          // Removing before handling puts a re-added 301 behind any commands queued in the
          // meantime.
          queue.removeElementAt(0);

          try { 
              // control 301 is delayed and put back into the queue
              if (c.getControl()==301){
                  sleep(3000);
                  if (this.server.isDoClicked){
                      stepcount=0;
                      this.server.isDoClicked=false;
                  } 
                  if (stepcount>count){
                      stepcount=0;
                  }
                  sleep(interval);
                  stepcount=stepcount+interval;

                  addCommand(c);

              }

          } catch (Exception e) {
              System.out.println("<Error> [Commander.run()] [Exception ex] msg="+e);
              e.printStackTrace();
          }catch (OutOfMemoryError e) {
              java.lang.System.gc();
              System.out.println("<Error>  [Commander.run()] [OutOfMemoryError ex] msg="+e);
          }
      }
      this.running = false;
  }
}
