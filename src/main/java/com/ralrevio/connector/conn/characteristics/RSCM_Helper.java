/*
 * Turns running speed and cadence measurement packets into five running capabilities (step rate,
 * speed, stride, distance and step count) and passes each update to listeners. processPacket
 * filters for RSCM packets, and process_RSCM_Packet then works under the MustLock monitor. For
 * each field the packet carries, it feeds a per-field Integrator or CodedValueAccumulator created
 * on first sight, builds an immutable data object, stores it as the latest value and posts it to
 * that capability's listeners through mCallbackHandler. The getters read the stored latest value
 * under the same lock. The reset methods reset the matching accumulator and post a reset callback.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunDistance;
import com.ralrevio.connector.capabilities.RunSpeed;
import com.ralrevio.connector.capabilities.RunStepRate;
import com.ralrevio.connector.capabilities.RunSteps;
import com.ralrevio.connector.capabilities.RunStride;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * "RUNNING SPEED AND CADENCE MEASUREMENT"
 */
public class RSCM_Helper extends CharacteristicHelper 
		implements RunDistance, RunSpeed, RunStepRate, RunSteps, RunStride {
	
	private final static Logger L = new Logger("RSCM_Helper");
	
	/**
	 * Monitor and field holder for all per-packet state; every read or write of its fields happens
	 * inside synchronized (ML).
	 */
	private @NonNull final MustLock ML = new MustLock();
	
	/**
	 * Copy-on-write sets let listeners be added or removed from any thread while a posted Runnable
	 * iterates a snapshot; adding the same listener twice keeps one entry, so it is called once
	 * per update.
	 */
	private @NonNull final Set<RunDistance.Listener> mRunDistanceListeners = new CopyOnWriteArraySet<RunDistance.Listener>();
	private @NonNull final Set<RunSpeed.Listener> mRunSpeedListeners = new CopyOnWriteArraySet<RunSpeed.Listener>();
	private @NonNull final Set<RunStepRate.Listener> mRunStepRateListeners = new CopyOnWriteArraySet<RunStepRate.Listener>();
	private @NonNull final Set<RunSteps.Listener> mRunStepsListeners = new CopyOnWriteArraySet<RunSteps.Listener>();
	private @NonNull final Set<RunStride.Listener> mRunStrideListeners = new CopyOnWriteArraySet<RunStride.Listener>();
	
  public RSCM_Helper(@NonNull Observer observer) {
  	super(observer);
  }
  
  //
  // CharacteristicHelper
  //

	@Override
	protected void clearListeners() {
		// A runnable posted before this but run after it iterates the now empty set, so it reaches
		// no one.
		mRunDistanceListeners.clear();
		mRunSpeedListeners.clear();
		mRunStepRateListeners.clear();
		mRunStepsListeners.clear();
		mRunStrideListeners.clear();
	}
	
	@Override
	public void processPacket(@NonNull Packet packet) {
		// The cast relies on the isType check; packets of any other type are ignored.
		if (packet.isType(Packet.Type.RSCM_Packet)) process_RSCM_Packet((RSCM_Packet) packet);
	}
	
	//
	// RunDistance
	//

  @Override
  public void addListener(@NonNull RunDistance.Listener listener) {
    // New listeners get only later updates; the stored latest value is not replayed to them.
    mRunDistanceListeners.add(listener);
  }
  
  @Override
  public void removeListener(@NonNull RunDistance.Listener listener) {
    mRunDistanceListeners.remove(listener);
  }
	
	@Override
	public RunDistance.Data getRunDistanceData() {
		synchronized (ML) {
			// Null until a packet carrying total distance has been processed, then the object
			// built from the latest such packet; taking the lock makes a value written while
			// processing a packet visible here.
			return ML.runDistanceData;
		}
	}
	
	@Override
	public void resetRunDistanceData() {
		synchronized (ML) {
			// Only the accumulator is reset; ML.runDistanceData keeps its old value, so
			// getRunDistanceData returns it until the next distance packet rebuilds it from the
			// reset accumulator.
			ML.runDistance_1_10m.reset();
		}

		// The isEmpty check only skips posting a runnable with nobody to call; the reset callback
		// is posted after the lock is released.
		if (mRunDistanceListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunDistance.Listener listener : mRunDistanceListeners) { listener.onRunDistanceDataReset(); }
			}
		});
	}
	
	//
	// RunSpeed
    // 

  @Override
  public void addListener(@NonNull RunSpeed.Listener listener) {
    mRunSpeedListeners.add(listener);
  }
	
  @Override
  public void removeListener(@NonNull RunSpeed.Listener listener) {
    mRunSpeedListeners.remove(listener);
  }
	
	@Override 
	public RunSpeed.Data getRunSpeedData() {
		synchronized (ML) {
			return ML.runSpeedData;
		}
	}
	
	@Override
	public void resetRunSpeedData() {
		synchronized (ML) {
			// This does not touch the total-distance accumulator behind RunDistance, even though
			// RunSpeed.Data also carries a distance, which comes from this integrator.
			ML.runSpeedIntegrator.reset();
		}

		if (mRunSpeedListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSpeed.Listener listener : mRunSpeedListeners) { listener.onRunSpeedDataReset(); }
			}
		});
	}
	
	//
	// RunStepRate
	//

  @Override
  public void addListener(@NonNull RunStepRate.Listener listener) {
    mRunStepRateListeners.add(listener);
  }
  
  @Override
  public void removeListener(@NonNull RunStepRate.Listener listener) {
    mRunStepRateListeners.remove(listener);
  }
	
	@Override 
	public RunStepRate.Data getRunStepRateData() {
		synchronized (ML) {
			return ML.runStepRateData;
		}
	}
	
	@Override
	public void resetRunStepRateData() {
		synchronized (ML) {
			// Resets the cadence integrator, whose accumulated events give RunStepRate.Data its
			// step figure; the device step counter behind RunSteps is reset separately by
			// resetRunStepsData.
			ML.runStepRateRpm.reset();
		}

		if (mRunStepRateListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStepRate.Listener listener : mRunStepRateListeners) { listener.onRunStepRateDataReset(); }
			}
		});
	}

	//
	// RunSteps
	//

  @Override
  public void addListener(@NonNull RunSteps.Listener listener) {
    mRunStepsListeners.add(listener);
  }
  
  @Override
  public void removeListener(@NonNull RunSteps.Listener listener) {
    mRunStepsListeners.remove(listener);
  }
	
	@Override 
	public RunSteps.Data getRunStepsData() {
		synchronized (ML) {
			return ML.runStepsData;
		}
	}
	
	@Override
	public void resetRunStepsData() {
		synchronized (ML) {
			ML.runStepsCount.reset();
		}

		if (mRunStepsListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSteps.Listener listener : mRunStepsListeners) { listener.onRunStepsDataReset(); }
			}
		});
	}
	
	//
	// RunStride
	//

  @Override
  public void addListener(@NonNull RunStride.Listener listener) {
    mRunStrideListeners.add(listener);
  }
  
  @Override
  public void removeListener(@NonNull RunStride.Listener listener) {
    mRunStrideListeners.remove(listener);
  }
	
	@Override 
	public RunStride.Data getRunStrideData() {
		synchronized (ML) {
			// Stride is stored straight from the latest packet, with no accumulator behind it.
			return ML.runStrideData;
		}
	}

	/**
	 * The data object is captured as final, so the runnable delivers this packet's value even if a
	 * newer packet replaces ML.runDistanceData before the runnable runs; the notify methods are
	 * called while ML is held, and only the posting happens there.
	 */
	private void notifyRunDistanceData(final RunDistance.Data data) {
		L.v("notifyRunDistanceData", data);
		if (mRunDistanceListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunDistance.Listener listener : mRunDistanceListeners) { listener.onRunDistanceData(data); }
			}
		});
	}

	private void notifyRunSpeedData(final RunSpeed.Data data) {
		L.v("notifyRunSpeedData", data);
		if (mRunSpeedListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSpeed.Listener listener : mRunSpeedListeners) { listener.onRunSpeedData(data); }
			}
		});
	}
	
	private void notifyRunStepRateData(final RunStepRate.Data data) {
		L.v("notifyRunStepRateData", data);
		if (mRunStepRateListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStepRate.Listener listener : mRunStepRateListeners) { listener.onRunStepRateData(data); }
			}
		});
	}
	
	private void notifyRunStepsData(final RunSteps.Data data) {
		L.v("notifyRunStepsData", data);
		if (mRunStepsListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunSteps.Listener listener : mRunStepsListeners) { listener.onRunStepsData(data); }
			}
		});
	}
	
	private void notifyRunStrideData(final RunStride.Data data) {
		L.v("notifyRunStrideData", data);
		if (mRunStrideListeners.isEmpty()) return;
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RunStride.Listener listener : mRunStrideListeners) { listener.onRunStrideData(data); }
			}
		});
	}

	/**
	 * The "In" fields are the accumulators fed by packets, and the "Out" fields are the latest
	 * immutable data objects read by the getters; all start null and each is first filled when a
	 * packet carries its field.
	 */
	private class MustLock {
		// In
		Integrator runStepRateRpm;
		Integrator runSpeedIntegrator;
		CodedValueAccumulator runDistance_1_10m;
		CodedValueAccumulator runStepsCount;
		// Out
		RunStepRate.Data runStepRateData;
		RunSpeed.Data runSpeedData;
		RunStride.Data runStrideData;
		RunDistance.Data runDistanceData;
		RunSteps.Data runStepsData;
	}
	
	/**
	 * Process RSCM Packets and send out Capabilities RunStepRate, RunSpeed, RunStride, RunDistance and RunSteps
	 */
	private void process_RSCM_Packet(@NonNull RSCM_Packet rscmPacket) {
		// Holding the lock for the whole packet means a getter sees either all of this packet's
		// updates or none of them.
		synchronized (ML) {
			
			// This one timestamp stamps every data object built from the packet and is the time
			// fed to the integrators and accumulators.
			final long timeMs = rscmPacket.getTimeMs();	
			
			// Each field is optional, so a packet may update any subset of the five capabilities;
			// they are handled, and their notifications posted, in the order step rate, speed,
			// stride, distance, steps.
			if (rscmPacket.hasCadence()) {
				int stepRateRpm = rscmPacket.getInstantaneousCadenceRpm();
				
				// First cadence value: the integrator starts from this rate and time, and
				// RunStepRate is registered here once; later packets only add a rate sample.
				if (ML.runStepRateRpm == null) {
					ML.runStepRateRpm = new Integrator(Integrator.RateType.PER_MINUTE, stepRateRpm, timeMs);
					registerCapability(Capability.CapabilityType.RunStepRate);
				}
				else {
					ML.runStepRateRpm.registerRate(stepRateRpm, timeMs);
				}
				
				// Values are read back from the integrator rather than the packet, so last rate,
				// average, accumulated steps and period all reflect the same state.
				Rate stepRate = Rate.fromEventsPerMinute(ML.runStepRateRpm.getLastRate());
				Rate avgStepRate = Rate.fromEventsPerMinute(ML.runStepRateRpm.getAvgRate());
				double steps = ML.runStepRateRpm.getAccumulatedEvents();
				TimePeriod timePeriod = TimePeriod.fromMilliseconds(ML.runStepRateRpm.getAccumulationTimeMs());
				
				ML.runStepRateData = new RunStepRateData(timeMs, stepRate, avgStepRate, steps, timePeriod);
				notifyRunStepRateData(ML.runStepRateData);
			}

			if (rscmPacket.hasSpeed()) {
				double speedMps = rscmPacket.getSpeedMps();
				
				if (ML.runSpeedIntegrator == null) {
					// With a rate in m/s and PER_SECOND, the accumulated events come out in
					// meters, which is why getAccumulatedEvents becomes a Distance below.
					ML.runSpeedIntegrator = new Integrator(Integrator.RateType.PER_SECOND, speedMps, timeMs);
					registerCapability(Capability.CapabilityType.RunSpeed);
				}
				else {
					ML.runSpeedIntegrator.registerRate(speedMps, timeMs);
				}
				
				Speed speed = Speed.fromMetersPerSecond(ML.runSpeedIntegrator.getLastRate());
				Speed avgSpeedMS = Speed.fromMetersPerSecond(ML.runSpeedIntegrator.getAvgRate());
				Distance distanceM = Distance.fromMeters(ML.runSpeedIntegrator.getAccumulatedEvents());
				TimePeriod timePeriod = TimePeriod.fromMilliseconds(ML.runSpeedIntegrator.getAccumulationTimeMs());
				
				ML.runSpeedData = new RunSpeedData(timeMs, speed, avgSpeedMS, distanceM, timePeriod);
				notifyRunSpeedData(ML.runSpeedData);
			}
			
			// Stride keeps no history, so there is no accumulator to create. RunStride is
			// registered on every packet that carries a stride length, after its listeners have
			// been notified.
			if (rscmPacket.hasStrideLength()) {
				Distance strideM = Distance.fromMeters(rscmPacket.getInstantaneousStrideLengthMeters());
				
				ML.runStrideData = new RunStrideData(timeMs, strideM);
				notifyRunStrideData(ML.runStrideData);
				registerCapability(Capability.CapabilityType.RunStride);
			}
			
			if (rscmPacket.hasTotalDistance()) {
				long accumulatedDistance_1_10ths = rscmPacket.getTotalDistance_1_10m();
				
				if (ML.runDistance_1_10m == null) {
					// The raw total is a running counter in tenths of a meter; the accumulator
					// starts from it with 0xFFFFFFFFL, the largest unsigned 32-bit value, as its
					// third argument.
					ML.runDistance_1_10m = new CodedValueAccumulator(accumulatedDistance_1_10ths, timeMs, 0xFFFFFFFFL);
					registerCapability(Capability.CapabilityType.RunDistance);
				}
				else {
					ML.runDistance_1_10m.registerValue(accumulatedDistance_1_10ths, timeMs);
				}
				
				// Dividing by 10d keeps the fraction: an accumulated 12345 gives 1234.5 m, where
				// integer division would give 1234.
				Distance accumulatedDistance = Distance.fromMeters(ML.runDistance_1_10m.getAccumulatedValue() / 10d);
				TimePeriod accumulatedDistancePeriod = TimePeriod.fromMilliseconds(ML.runDistance_1_10m.getAccumulationPeriodMs());
				
				ML.runDistanceData = new RunDistanceData(timeMs, accumulatedDistance, accumulatedDistancePeriod);
				notifyRunDistanceData(ML.runDistanceData);
			}
			
			if (rscmPacket.hasAccumulatedSteps()) {
				long accumulatedSteps = rscmPacket.getAccumulatedSteps();
				
				if (ML.runStepsCount == null) {
					// Uses the same accumulator type and third argument as distance, but the
					// result stays a whole count passed on as a long with no scaling.
					ML.runStepsCount = new CodedValueAccumulator(accumulatedSteps, timeMs, 0xFFFFFFFFL);
					registerCapability(Capability.CapabilityType.RunSteps);
				}
				else {
					ML.runStepsCount.registerValue(accumulatedSteps, timeMs);
				}
				
				long runStepsCount = ML.runStepsCount.getAccumulatedValue();
				TimePeriod timePeriod = TimePeriod.fromMilliseconds(ML.runStepsCount.getAccumulationPeriodMs());
				
				ML.runStepsData = new RunStepsData(timeMs, runStepsCount, timePeriod);
				notifyRunStepsData(ML.runStepsData);
			}
		}
	}
	
	
	/**
	 * The data classes are immutable: every field is final and set in the constructor, so one
	 * instance can be kept in ML and also handed to listeners running on another thread.
	 */
	private static class RunDistanceData extends CapabilityData implements RunDistance.Data {
		
		private final @NonNull Distance accumulatedDistance;
		private final @NonNull TimePeriod accumulationPeriod;
		
		public RunDistanceData(long timeMs, @NonNull Distance accumulatedDistance, @NonNull TimePeriod accumulationPeriod) {
			super(timeMs);
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
		}
		
		@Override
		public @NonNull Distance getAccumulatedDistance() {
			return accumulatedDistance;
		}
		
		@Override
		public @NonNull TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}
		
		@Override
		public String toString() {
			return "RunDistanceData [accumDist=" + accumulatedDistance + " accumPeriodMs=" + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}
	}

	private static class RunSpeedData extends CapabilityData implements RunSpeed.Data {
		
		private final @NonNull Speed speed;
		private final @NonNull Speed avgSpeed;
		private final @NonNull Distance accumulatedDistance;
		private final @NonNull TimePeriod accumulationPeriod;
		
		public RunSpeedData(long timeMs, @NonNull Speed speed, @NonNull Speed avgSpeed, @NonNull  Distance accumulatedDistance, @NonNull TimePeriod accumulationPeriod) {
			super(timeMs);
			this.speed = speed;
			this.avgSpeed = avgSpeed;
			this.accumulatedDistance = accumulatedDistance;
			this.accumulationPeriod = accumulationPeriod;
		}
		
		@Override
		public @NonNull Speed getSpeed() {
			return speed;
		}
		
		@Override
		public @NonNull Distance getAccumulatedDistance() {
			return accumulatedDistance;
		}
		
		@Override
		public @NonNull TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}
		
		@Override
		public @NonNull Speed getAvgSpeed() {
			return avgSpeed;
		}
		
		@Override
		public String toString() {
			return "Data [speed=" + speed + " avg=" + avgSpeed + ", accumDist=" + accumulatedDistance + ", accumPeriodMs=" + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}
		
	}
	
	private static class RunStepRateData extends CapabilityData implements RunStepRate.Data {
		
		private final @NonNull Rate stepRate;
		private final @NonNull Rate avgStepRate;
		/**
		 * A double because it comes from integrating the cadence rate and can be fractional,
		 * unlike the counted long in RunStepsData.
		 */
		private final double accumulatedSteps;
		private final @NonNull TimePeriod accumulationPeriod;
		
		public RunStepRateData(long timeMs, @NonNull Rate stepRate, @NonNull Rate avgStepRate, double accumulatedSteps, @NonNull TimePeriod accumulationPeriod) {
			super(timeMs);
			this.stepRate = stepRate;
			this.avgStepRate = avgStepRate;
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationPeriod;
		}
		
		@Override
		public @NonNull Rate getStepRate() {
			return stepRate;
		}
		
		@Override
		public double getAccumulatedSteps() {
			return accumulatedSteps;
		}
		
		@Override
		public @NonNull TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}
		
		@Override
		public @NonNull Rate getAvgStepRate() {
			return avgStepRate;
		}
		
		@Override
		public String toString() {
			return "RunStepRate.Data [stepRate=" + stepRate + " accumSteps=" + sDecimalFormat.format(accumulatedSteps) + " accumPeriodMs=" + accumulationPeriod + " " + getTimeMs() + "]";
		}
	}
	
	private static class RunStepsData extends CapabilityData implements RunSteps.Data {
		
		private final long accumulatedSteps;
		private final @NonNull TimePeriod accumulationPeriod;
		
		public RunStepsData(long timeMs, long accumulatedSteps, @NonNull TimePeriod accumulationPeriod) {
			super(timeMs);
			this.accumulatedSteps = accumulatedSteps;
			this.accumulationPeriod = accumulationPeriod;
		}

		@Override
		public long getAccumulatedSteps() {
			return accumulatedSteps;
		}
		
		@Override
		public @NonNull TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}
		
		@Override
		public String toString() {
			return "RunStepsData [accumSteps=" + accumulatedSteps + " accumPeriodMs=" + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}
	}
	
	private static class RunStrideData extends CapabilityData implements RunStride.Data {
		
		private final @NonNull Distance strideLength;
		
		public RunStrideData(long timeMs, @NonNull Distance strideLength) {
			super(timeMs);
			this.strideLength = strideLength;
		}
		
		@Override
		public @NonNull Distance getStrideLength() {
			return strideLength;
		}
		
		@Override
		public String toString() {
			return "RunStrideData [" + strideLength + " " + getTimeMs() + "]";
		}

	}

}
