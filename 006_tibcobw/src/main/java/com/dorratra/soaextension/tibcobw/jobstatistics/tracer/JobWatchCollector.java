/*
 * Holds the job creators and job pools that the tracers register, so the heartbeat monitors can
 * later read their metrics. Each object is stored with a path name read from it by reflection. A
 * creator's name is built from its pool's name and a process name taken from the call's
 * parameters. A pool's name is read from the pool alone. One instance is shared by the tracers,
 * which write, and the monitors, which read.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoWeakHashSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Singleton that keeps the registered job creators and job pools,
 * associating each with its path name.
 */
public class JobWatchCollector {

  /**
   * Created lazily on the first getInstance call. The synchronized getter ensures that tracers and
   * monitors calling it concurrently all get this same object.
   */
  private static JobWatchCollector instance;
  /**
   * Maps each creator object to a name of the form pool name, bar, process name.
   */
  private TibcoWeakHashSet jobCreatorCollection;
  private TibcoWeakHashSet jobPoolCollection;

  public static synchronized JobWatchCollector getInstance(){
    if (instance == null){
      instance = new JobWatchCollector();
    }
    return instance;
  }

  private JobWatchCollector(){
    jobCreatorCollection = new TibcoWeakHashSet();
    jobPoolCollection = new TibcoWeakHashSet();
  }

  public void register(InvocationData invocationData){
    Object objJobCreator = invocationData.getInvocationObject();
    String pathName = null;
    // Any failure, such as a missing name method, a null parameter or a non-String value, is
    // logged only when debug is on. The creator is then not added, so no metrics are ever reported
    // for it.
    try{
      pathName = getName(invocationData);
      jobCreatorCollection.add(objJobCreator,pathName);
    }catch(Exception ex){
      if(TibcoBWUtils.getLogger().isDebugEnabled()) {
        TibcoBWUtils.getLogger().debug(ex.getMessage());
      }
    }
  }

  private String getName(InvocationData invocationData)throws NoSuchMethodException,IllegalAccessException,InvocationTargetException {
    String processName = null;
    // Parameter 1 of the traced call holds the process name, and parameter 0 holds the job pool.
    // For example, pool "PoolA" and process "Orders" give "PoolA|Orders".
    processName = (String) invocationData.getInvocationParameterAsObject(1);
    Object objJobPool = invocationData.getInvocationParameterAsObject(0);
    Method getPoolNameMethod = objJobPool.getClass().getMethod(KConstants.KM_JOBPOOL_GETNAME);
    String poolname = (String) getPoolNameMethod.invoke(objJobPool);
    return poolname + "|" + processName;
  }

  public TibcoWeakHashSet getJobCreators(){
    return jobCreatorCollection;
  }

  public void registerJobPool(Object invocationObject) {
    String pathName = null;
    try{
      pathName = getPoolName(invocationObject);
      jobPoolCollection.add(invocationObject,pathName);
    }catch(Exception ex){
      if(TibcoBWUtils.getLogger().isDebugEnabled()) {
        TibcoBWUtils.getLogger().debug(ex.getMessage());
      }
    }
  }
  private String getPoolName(Object jobPool)throws NoSuchMethodException,IllegalAccessException,InvocationTargetException{
    // getMethod finds only public methods, including inherited ones, so the pool's class must
    // expose the name method publicly.
    Method getPoolNameMethod = jobPool.getClass().getMethod(KConstants.KM_JOBPOOL_GETNAME);
    return (String)getPoolNameMethod.invoke(jobPool);
  }

  public TibcoWeakHashSet getJobPools(){
    return jobPoolCollection;
  }
}
