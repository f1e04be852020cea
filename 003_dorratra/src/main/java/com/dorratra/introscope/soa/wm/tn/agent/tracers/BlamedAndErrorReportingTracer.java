package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.Log;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.Vector;

/**
 * Blame point tracer that reports the errors collected for the configured
 * error class and thrown exceptions, at the component and its parent resource.
 */
public class BlamedAndErrorReportingTracer extends BlamePointTracer {

	public BlamedAndErrorReportingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Order: recorded errors are counted first, then a thrown exception, then WmCache document
	 * details are attached before the superclass finish. A thrown exception is counted on top of
	 * any recorded errors.
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String error_cls = getParameter("error_cls");
		String parentname = getParameter("ParentResource");
		Vector<String> lstErrors = WmTNRoutingBlameStack.getErrors(error_cls);
		String errorMessage;

		if (lstErrors != null) {
			// Each recorded error is flagged separately. Every error that
			// flagErrorInManagedApplication accepts adds one to the component counter and one to
			// the parent counter, so three accepted errors add 3 to each.
			for (int i = 0; i < lstErrors.size(); i++) {
				
				errorMessage = lstErrors.get(i);
				
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
					
					/* Add error at component */
					
					String component = formatParameterizedName(data);
					// For example, component "WebMethods|TN|route" gives
					// "WebMethods|TN|route:Errors Per Interval".
					String name = component + ":Errors Per Interval";
					try{
		  				this.getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name)
		                    .ILongIntervalCounterDataAccumulator_addSingleIncident();
		  				
		                /*
		                 * Add error at parent. component parent must be passed as parameter from pbd
		                 */
		                recordErrorAtParentResource(parentname); 
		            }
		            catch (BadlyFormedNameException e) {
		                // If the component counter throws, the parent count for that error is
		                // skipped.
		                e.printStackTrace();
		            } catch (ConflictingTypesException e) {
		                e.printStackTrace();
		            }
				}
			}
		} 
		
		/* once the Errors at component and parent completed, lets 
		 * check for the exception */
		if (data.hasInvocationThrownException())
			error_ITracer_finishTrace(tracerIndex, data);

		/* pullout the doctype from threadlocal cache */
		String documentType = WmCache.getDocumentType();
		// Each WmCache value becomes an extra parameter only when it is non-null.
		if (documentType != null)
			getComponentTracer().addExtraParameter("DocumentType",
					documentType);

		/* pullout the doctypename from threadlocal cache */
		String documentName = WmCache.getDocumentName();
		if (documentName != null)
			getComponentTracer().addExtraParameter("DocumentName",
					documentName);

		/* pullout the procrulename from threadlocal cache */
		String procRule = WmCache.getRule();
		if (procRule != null)
			getComponentTracer().addExtraParameter("ProcRule", procRule);

		/* call the super's finish method */
		super.ITracer_finishTrace(tracerIndex, data);
	}
	
	/**
	 * for all the error observed in the transaction, we will count at parent 
	 */
	private final void recordErrorAtParentResource(String name) {
		// Only names containing ':' are counted; a null name or one without ':' records nothing.
		// Counter failures are logged and not rethrown.
		if (name != null) {
			int nDelimiterIndex = name.indexOf(":");
			if (nDelimiterIndex != -1) {
				try {
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).
						ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
				catch (Exception e) {
					WMUtils.getLogger().error(e.getMessage());
					WMUtils.getLogger().debug(e);
				}
			}
		}
	}

	/**
	 * check if exception has occurred in the transaction
	 */
	private final void error_ITracer_finishTrace(int tracerIndex,
			InvocationData data) {
		// The method rechecks for a thrown exception and does nothing without one.
		if (data.hasInvocationThrownException()) {
			if (Log.out.isDebugEnabled()) {
				ProbeIdentification probe = data.getProbeInformation()
						.getProbeIdentification();
				Log.out.debug(new StringBuilder().append(
						"ExceptionErrorReporter: ")
						.append(probe.getRuntimeFullClassName()).append(".")
						.append(probe.getProbeMethodName()).append(
								" threw an exception").toString());
			}
			Throwable error = data.getInvocationThrownException();
			/* here during error, its not needed to check error stack */
			String component = formatParameterizedName(data);
			String name = component + ":Errors Per Interval";
			String errorMessage = error.getMessage();
			if (ErrorSnapshotFeatureFactory
					.flagErrorInManagedApplication(errorMessage)) {
				// The boundary error note and both counters run only when
				// flagErrorInManagedApplication accepts the exception message.
				try {
					/* record the error at component */
					getAgent().IAgent_getComponentTracer()
							.noteBoundaryError();
					this
							.getDataAccumulatorFactory()
							.getLongIntervalCounterDataAccumulator(name)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();

					/*
					 * Add error at parent. component parent must be passed as
					 * parameter from pbd
					 */
					String parentname = this.getParameter("ParentResource");
					
					recordErrorAtParentResource(parentname);
					
				
				} catch (ESEException e) {
					// A metric exception here is reported as an assertion failure, not logged.
					Assertion.wilyFail("Metric type conflict");
				}
			}
		}
	}
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
			
		try {
			// A new CorrelationId is created on every start. A failure is logged and the
			// superclass start still runs.
			new CorrelationId();
			this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
		}
        catch (Exception e) {
            WMUtils.getLogger().error(e.getMessage());
            WMUtils.getLogger().debug(e);
        }
		
		
		super.ITracer_startTrace(tracerIndex, data);
	}
	
		
	
}
