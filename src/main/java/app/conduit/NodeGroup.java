/*
 * Collects NodeInfo records in a list; addAll, clear and getNode let callers merge, reset and walk
 * a group by index.
 */
package app.conduit;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NodeGroup extends NetworkNode {
    private List<NodeInfo> nodes;

    public NodeGroup() {
    	NodeType type = NodeType.NODE;

        nodes = new ArrayList<>();
    }

    @Override
    public void addNode(NodeInfo info) {
    	nodes.add(info);
    }

	@Override
	public void addAddress(InetAddress newAddress) {
		
	}
    
    @Override
    public int count() {
    	return nodes.size();
    }

    /**
     * Appends other's records in order; both groups then share the same NodeInfo objects.
     */
    public void addAll(NodeGroup other) {
    	nodes.addAll(other.nodes);
    }
    
    public void clear() {
    	nodes.clear();
    }
    
    public NodeInfo getNode(int index) {
    	return nodes.get(index);
    }
}
