package com.cytatia.android.mrs;

/**
 * Provides the means for the caller of this interface to pass a received media frame to the destination
 */
public interface IMediaStreamTarget {
	/**
	 * Place a media packet on a receive queue. It is OK on return for the caller to expect that the packet has been stored for processing.
	 * @param queue_id is a caller-defined value identifying the receive queue
	 * @param time_ms is the receive time of the packet
	 * @param data is the packet received
	 * @return true if valid queue identifier, false otherwise
	 */
	public boolean EnqueueMediaPacket(int queue_id, long time_ms, byte[] data);
}
