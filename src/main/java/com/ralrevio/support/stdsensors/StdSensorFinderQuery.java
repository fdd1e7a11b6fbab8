/*
 * Pairs a StdSensorQuery and an id with the id of the sensor found for it, and converts the query
 * and id to and from bytes. The sensor id is mutable and is not encoded, so a decoded query always
 * starts at -1 and has to be matched again.
 */
package com.ralrevio.support.stdsensors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

/**
 * A StdSensorQuery with an id, and the id of the sensor found for it (-1 while none is found).
 */
public class StdSensorFinderQuery {
	
	private static final Logger L = new Logger("StdSensorFinderQuery");
	
	@NonNull
	private final String id;
	@NonNull
	private final StdSensorQuery query;
	
	private int sensorId = -1;
	
	public StdSensorFinderQuery(@NonNull String id, @NonNull StdSensorQuery query) {
		this.id = id;
		this.query = query;
	}
	
	@NonNull
	public String getId() {
		return id;
	}

	@NonNull
	public StdSensorQuery getQuery() {
		return query;
	}

	public int getSensorId() {
		return sensorId;
	}
	
	public void setSensorId(int sensorId) {
		this.sensorId = sensorId;
	}

	@NonNull
	public StdSensorQuery getSensorQuery() {
		// Returns the same object as getQuery.
		return query;
	}

	@Override
	public String toString() {
		return "StdSensorFinderQuery [" + id + " " + query + " " + sensorId + "]";
	}

	/**
	 * <pre>
	 * [format][flags]
	 * [query]
	 * [id:string]</pre>
	 */
	@NonNull
	byte[] encode() {
		final Encoder encoder = new Encoder();
		encoder.format(0);
		encoder.flags(false, false, false, false, false, false, false, false);
		query.encode(encoder);
		// The id is written after the query, so decode has to read the query first to reach it.
		encoder.stringWithNull(id);
		return encoder.toByteArray();
	}
	
	@Nullable
	static StdSensorFinderQuery decode(@NonNull byte[] bytes) {
		try {
			final Decoder decoder = new Decoder(bytes);
			decoder.format(0);
			decoder.flags();
			final StdSensorQuery query = StdSensorQuery.decode(decoder);
			// Reading follows encode's order (format, flags, query, id); the id is read before the
			// query's null check.
			final String id = decoder.stringWithNull();
			
			// A failed query decode gives null rather than a query with nothing to search for, and
			// any exception thrown while decoding also gives null.
			if (query == null) {
				L.e("decode StdSensorQuery.decode FAILED");
				return null;
			}
			
			return new StdSensorFinderQuery(id, query);
		} catch (Exception e) {
			L.e("decode Exception", e);
			e.printStackTrace();
			return null;
		}
	}
}
