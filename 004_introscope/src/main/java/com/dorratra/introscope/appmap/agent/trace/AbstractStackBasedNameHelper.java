/*
 * Implements the current-owner hooks with a stack supplied by the subclass. Pushing an owner makes
 * it current, popping restores the previous one, and the top of the stack is the current owner.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;
import java.util.Stack;

public abstract class AbstractStackBasedNameHelper extends AbstractNameHelper
{
	protected IAppMapOwner protectedGetCurrentOwnerName()
	{
	    IAppMapOwner result = null;
	    
	    Stack currentApplicationNameStack = getThreadLocalOwnerNameStack();
	    if (currentApplicationNameStack != null && !currentApplicationNameStack.isEmpty())
	    {
	       result = (IAppMapOwner)currentApplicationNameStack.peek();
	    }
	    
	    return result ;
	}

	
	protected List protectedGetCurrentOwnerNames()
	{
	    List result = null;
	    
	    Stack currentApplicationNameStack = getThreadLocalOwnerNameStack();
	    if (currentApplicationNameStack != null && !currentApplicationNameStack.isEmpty())
	    {
	       // Returns the stack itself, not a copy, so a repository holding it sees later pushes
	       // and pops.
	       result = currentApplicationNameStack ;
	    }
	    
	    return result ;
	}

	protected void setCurrentOwnerName(IAppMapOwner currentAppName)
	{
	    // The stack must be non-null here; it is used without a check.
	    Stack currentApplicationNameStack = getThreadLocalOwnerNameStack();
	    currentApplicationNameStack.push(currentAppName);
	}

	protected IAppMapOwner unsetCurrentOwnerName()
	{
	    Stack currentApplicationNameStack = getThreadLocalOwnerNameStack();
	    IAppMapOwner newCurrentApplicationName = null ;
	    // A null or empty stack is left alone and null is returned. After a pop, the new top is
	    // returned, or null when the stack is now empty.
	    if (currentApplicationNameStack != null && !currentApplicationNameStack.isEmpty())
	    {
	        currentApplicationNameStack.pop();
	        if (!currentApplicationNameStack.isEmpty())
	        {
	        	newCurrentApplicationName = (IAppMapOwner)currentApplicationNameStack.peek();
	        }
	        else
	        {
	        	newCurrentApplicationName = null;
	        }        
	    }    
	    return newCurrentApplicationName;
	}

	protected abstract Stack getThreadLocalOwnerNameStack();
}
