/*
 * Plain stand-in of the APM agent's API (not its code): the agent's connection to its enterprise
 * manager. Commands wait in a queue (a consolidable one joins the pending one of its key) until the
 * agent delivers the queue to the manager; each then hears its result (0 sent, 1 no connection,
 * 2 error).
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.List;

import standin.EnterpriseManager;

public class IsengardServerConnectionManager {

    /** The manager the agent is connected to. */
    public class ConnectedServer {
        public boolean isConnected() {
            return fManager.isConnected();
        }

        public EnterpriseManager getPostOffice() {
            return fManager;
        }
    }

    private final EnterpriseManager fManager;
    private final ConnectedServer fServer = new ConnectedServer();
    private final List<Object> fQueue = new ArrayList<Object>();
    private final List<IServerConnectionObserver> fObservers = new ArrayList<IServerConnectionObserver>();
    private final List<IServerConnectionNotification> fNotifications = new ArrayList<IServerConnectionNotification>();

    public IsengardServerConnectionManager(EnterpriseManager manager) {
        fManager = manager;
    }

    /** The connected manager, or null while there is none. */
    public ConnectedServer getConnectedServer() {
        return fManager.isConnected() ? fServer : null;
    }

    public boolean shouldSendData() {
        return fManager.isConnected();
    }

    /** Queues the command; refused while no manager is connected. */
    public synchronized boolean addToCommandQueue(Object command) {
        if (!fManager.isConnected()) {
            return false;
        }
        if (command instanceof IConsolidableAgentCommand) {
            String key = ((IConsolidableAgentCommand) command).getKey();
            for (Object pending : fQueue) {
                if (pending instanceof IConsolidableAgentCommand && key.equals(((IConsolidableAgentCommand) pending).getKey())) {
                    ((IConsolidableAgentCommand) pending).merge((IConsolidableAgentCommand) command);
                    return true;
                }
            }
        }
        fQueue.add(command);
        return true;
    }

    public synchronized void addConnectionObserver(IServerConnectionObserver observer) {
        fObservers.add(observer);
    }

    public synchronized void addConnectionObserver(IServerConnectionNotification notification) {
        fNotifications.add(notification);
    }

    /** Hands every queued command to the manager and tells it the result. */
    public void deliver() {
        List<Object> commands;
        synchronized (this) {
            commands = new ArrayList<Object>(fQueue);
            fQueue.clear();
        }
        for (Object command : commands) {
            int result = 0;
            try {
                if (!fManager.isConnected()) {
                    result = 1;
                } else if (command instanceof IConsolidableAppMapAgentServiceCommand) {
                    ((IConsolidableAppMapAgentServiceCommand) command).handleAgentCommand(fManager);
                } else if (command instanceof IAgentBridgeCommand) {
                    ((IAgentBridgeCommand) command).handleAgentCommand(fManager);
                }
            } catch (ConnectionException e) {
                result = 2;
            }
            if (command instanceof IConsolidableAppMapAgentServiceCommand) {
                ((IConsolidableAppMapAgentServiceCommand) command).onAgentCommandCompletion(result);
            } else if (command instanceof IAgentBridgeCommand) {
                ((IAgentBridgeCommand) command).onAgentCommandCompletion(result);
            }
        }
    }

    /** The connection went up or down: the observers hear it. */
    public void connectionChanged(boolean up) {
        List<IServerConnectionObserver> observers;
        List<IServerConnectionNotification> notifications;
        synchronized (this) {
            observers = new ArrayList<IServerConnectionObserver>(fObservers);
            notifications = new ArrayList<IServerConnectionNotification>(fNotifications);
        }
        for (IServerConnectionObserver observer : observers) {
            if (up) {
                observer.serverConnected();
            } else {
                observer.serverDisconnected();
            }
        }
        for (IServerConnectionNotification notification : notifications) {
            if (up) {
                notification.connectionUp();
            } else {
                notification.connectionDown();
            }
        }
    }
}
