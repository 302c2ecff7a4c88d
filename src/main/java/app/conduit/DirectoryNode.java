/*
 * Keeps a growing list of InetAddress entries in insertion order, counts them with count and hands
 * them back by position.
 */
package app.conduit;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DirectoryNode extends NetworkNode {

	private List<InetAddress> addresses;
	
	public DirectoryNode() {
		NodeType type = NodeType.DIRECTORY;
		
		addresses = new ArrayList<>(10);
	}

    @Override
    public void addNode(NodeInfo info) {
    }

    @Override
	public void addAddress(InetAddress newAddress) {
    	addresses.add(newAddress);
    }
    
    @Override
    public int count() {
    	return addresses.size();
    }
    
    /**
     * Index must lie in 0..count()-1, or the list throws.
     */
    public InetAddress getAddress(int index) {
    	return addresses.get(index);
    }
}
