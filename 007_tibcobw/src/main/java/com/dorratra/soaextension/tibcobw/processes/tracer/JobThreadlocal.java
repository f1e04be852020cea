/*
 * Holds a per-thread end-of-job flag that the tracers use to hand off final metric recording. It
 * starts false on each thread, and removeEndTh discards the value so the next read returns false
 * again.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

public class JobThreadlocal
{
  private static ThreadLocal thcheckEnd = new ThreadLocal()
  {
    protected synchronized Object initialValue() {
      return new Boolean(false);
    }
  };
  /**
   * @return the th
   */
  protected static Boolean getTh() {
    return (Boolean)thcheckEnd.get();
  }
  /**
   * @param isend the value to set
   */
  protected static void setTh(boolean isend) {
    thcheckEnd.set(new Boolean(isend));
  }
  

  public static boolean isEnd()
  {
    return getTh().booleanValue();
  }

  public static void setEnd(boolean isend) {
    setTh(isend);
  }
  
  public static void removeEndTh(){
     thcheckEnd.remove();
  }
}
