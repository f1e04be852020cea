/*
 * Plain stand-in of the APM enterprise manager's side (not its code), in process. It takes the app
 * map edges and vertices that the agent's commands send (after a serialization round trip, as on the
 * wire), answers the agent's aging question from its own setting, and stores the graphs posted to
 * /apm/appmap/ats/graph/store (read by Gson), answering 200 for a JSON object, 400 for anything else
 * and 404 for another path. It can be disconnected, or refuse what it is sent.
 */
package standin;

import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnterpriseManager implements IAppMapAgentService, IAgentBridgeService {

    public static final String kGraphStorePath = "/apm/appmap/ats/graph/store";

    private volatile boolean fConnected = true;
    private volatile boolean fRefusing;
    private volatile long fAgingGranularity;
    private volatile IsengardServerConnectionManager fConnection;
    private final List<Object> fEdges = new ArrayList<Object>();
    private final List<Object> fVertices = new ArrayList<Object>();
    private final List<Object> fGraphs = new ArrayList<Object>();
    private final List<String> fPosts = new ArrayList<String>();

    void attach(IsengardServerConnectionManager connection) {
        fConnection = connection;
    }

    public boolean isConnected() {
        return fConnected;
    }

    /** The connection comes up or goes down; the agent's observers hear it. */
    public void setConnected(boolean connected) {
        fConnected = connected;
        if (fConnection != null) {
            fConnection.connectionChanged(connected);
        }
    }

    /** While refusing, every command the manager is handed fails. */
    public void setRefusing(boolean refusing) {
        fRefusing = refusing;
    }

    /** The aging time (ms) the manager hands agents; 0 leaves it to the agent. */
    public void setAgingGranularity(long millis) {
        fAgingGranularity = millis;
    }

    public void handleUpdateEdgeData(List edges) throws ConnectionException {
        List<Object> received = receive(edges);
        synchronized (this) {
            fEdges.addAll(received);
        }
    }

    public void handleUpdateVertexData(List vertices) throws ConnectionException {
        List<Object> received = receive(vertices);
        synchronized (this) {
            fVertices.addAll(received);
        }
    }

    public long getGranularityForAgent() throws ConnectionException {
        receive(new ArrayList<Object>());
        return fAgingGranularity;
    }

    private List<Object> receive(List data) throws ConnectionException {
        if (fRefusing) {
            throw new ConnectionException("The enterprise manager refused the data");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new ArrayList<Object>(data));
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                }
            };
            return (List<Object>) in.readObject();
        } catch (IOException e) {
            throw new ConnectionException("Cannot read the data: " + e);
        } catch (ClassNotFoundException e) {
            throw new ConnectionException("Cannot read the data: " + e);
        }
    }

    public RemoteHttpResponse post(String path, String body) {
        synchronized (this) {
            fPosts.add(path + " " + body);
        }
        if (!kGraphStorePath.equals(path)) {
            return new RemoteHttpResponse(404, "Not Found", null);
        }
        try {
            Map<?, ?> graph = new Gson().fromJson(body, Map.class);
            if (graph == null) {
                throw new JsonParseException("not a JSON object");
            }
            synchronized (this) {
                fGraphs.add(graph);
            }
            return new RemoteHttpResponse(200, "OK", null);
        } catch (JsonParseException e) {
            return new RemoteHttpResponse(400, "Bad Request", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    public synchronized List<Object> getEdges() {
        return new ArrayList<Object>(fEdges);
    }

    public synchronized List<Object> getVertices() {
        return new ArrayList<Object>(fVertices);
    }

    /** The graphs stored, each parsed into maps, lists, strings, numbers and booleans. */
    public synchronized List<Object> getGraphs() {
        return new ArrayList<Object>(fGraphs);
    }

    public synchronized String report() {
        StringBuilder out = new StringBuilder("Enterprise manager:\n");
        for (Object edge : fEdges) {
            out.append("  edge ").append(String.valueOf(edge).replace("\n", " ")).append('\n');
        }
        for (Object vertex : fVertices) {
            out.append("  vertex ").append(String.valueOf(vertex).replace("\n", " ")).append('\n');
        }
        for (String post : fPosts) {
            out.append("  post ").append(post).append('\n');
        }
        return out.toString();
    }
}
