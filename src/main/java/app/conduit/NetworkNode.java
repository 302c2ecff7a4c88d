/*
 * Abstract base for nodes that accept addresses or node records and report how many they hold.
 */
package app.conduit;

import java.net.InetAddress;

public abstract class NetworkNode {
	public enum NodeType {
		UNDEFINED,
		DIRECTORY,
		NODE
	}

	public abstract void addAddress(InetAddress address);
	public abstract void addNode(NodeInfo info);
	public abstract int count();
}
