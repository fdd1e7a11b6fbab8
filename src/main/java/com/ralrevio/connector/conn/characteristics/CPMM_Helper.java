/*
 * Turns cycling power packets into typed readings and hands them to registered listeners.
 * processPacket first lets the base class see each packet, then, for CPMM_Packet instances only,
 * runs one chain under the mustLock monitor. TimeProcessor picks a device time. TorqueProcessor
 * derives power from accumulated torque and revolutions, and that power fills the packet when it
 * carries none. PowerProcessor integrates power and passes its total to PedalProcessor. The other
 * processors each read their own optional fields. Every processor keeps its latest Data object for
 * the getters, and posts it to its listener set through mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeDeadSpotAngles;
import com.ralrevio.connector.capabilities.BikeEnergy;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudes;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePedalSmoothness;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.BikeTorqueEffectiveness;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps per-capability state in private processor objects held by one MustLock instance. Every
 * public method synchronizes on that instance, so listener sets, latest data and accumulators
 * change only under that lock.
 */
public class CPMM_Helper extends CrankWheelRevsHelper implements 
		BikeDeadSpotAngles,
		BikeEnergy,
		BikeExtremeMagnitudes,
		BikePedalPowerBalance,
		BikePedalPowerContribution,
		BikePedalSmoothness,
		BikePower,
		BikeTorque,
		BikeTorqueEffectiveness {
	
	/**
	 * Shared by the processors that do not declare a logger of their own; TimeProcessor and
	 * TorqueProcessor shadow it with separately tagged loggers.
	 */
	private static final Logger logger = new Logger("CPMM_Helper");
	
	/**
	 * Both the lock object and the owner of all processor state; code that reads or writes
	 * mustLock fields outside synchronized (mustLock) bypasses the locking the rest of the class
	 * relies on.
	 */
	@NonNull private final MustLock mustLock = new MustLock(); 
	
	/**
	 * Hands the observer to the base class; the processors need no setup here because MustLock
	 * builds all of them when the field is initialised.
	 */
	public CPMM_Helper(@NonNull CharacteristicHelper.Observer observer) {
		super(observer);
	}

	//
	// Listeners
	//

	@Override
	public void addListener(@NonNull BikeDeadSpotAngles.Listener listener) {
		// The listener sets are sets, so adding a listener that is already present changes nothing
		// and it is still called once per update.
		synchronized (mustLock) {
			mustLock.deadSpotProcessor.listeners.add(listener);
		}
	}

	@Override
	public void addListener(@NonNull BikeEnergy.Listener listener) {
		synchronized (mustLock) {
			mustLock.energyProcessor.listeners.add(listener);
		}
	}

	@Override
	public void addListener(@NonNull BikeExtremeMagnitudes.Listener listener) {
		synchronized (mustLock) {
			mustLock.magnitudeProcessor.listeners.add(listener);
		}
	}

	@Override
	public void addListener(@NonNull BikePedalPowerBalance.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalProcessor.listenersBalance.add(listener);
		}
	}

	@Override
	public void addListener(@NonNull BikePedalPowerContribution.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalProcessor.listenersContribution.add(listener);
		}
	}

	@Override
	public void addListener(@NonNull BikePower.Listener listener) {
		synchronized (mustLock) {
			mustLock.powerProcessor.listeners.add(listener);
		}
	}

	@Override
	public void addListener(@NonNull BikeTorque.Listener listener) {
		synchronized (mustLock) {
			mustLock.torqueProcessor.listeners.add(listener);
		}
	}

	@Override
	public void addListener(@NonNull BikeTorqueEffectiveness.Listener listener) {
		synchronized (mustLock) {
			mustLock.torqueEffectivenessProcessor.listeners.add(listener);
		}
	}

	@Override
	public void addListener(@NonNull BikePedalSmoothness.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalSmoothnessProcessor.listeners.add(listener);
		}
	}

	//
	// Getters
	//

	@Override
	public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData() {
		// Each getter returns the processor's most recent Data object; it is null until a packet
		// carrying that capability's fields has been processed, because the data fields are only
		// assigned inside process.
		synchronized (mustLock) {
			return mustLock.deadSpotProcessor.data;
		}
	}

	@Override
	public BikeEnergy.Data getBikeEnergyData() {
		synchronized (mustLock) {
			return mustLock.energyProcessor.data;
		}
	}

	@Override
	public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData() {
		synchronized (mustLock) {
			return mustLock.magnitudeProcessor.data;
		}
	}

	@Override
	public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
		synchronized (mustLock) {
			return mustLock.pedalProcessor.dataBalance;
		}
	}

	@Override
	public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
		synchronized (mustLock) {
			return mustLock.pedalProcessor.dataContribution;
		}
	}

	@Override
	@Nullable
	public BikePedalSmoothness.Data getBikePedalSmoothnessData() {
		synchronized (mustLock) {
			return mustLock.pedalSmoothnessProcessor.data;
		}
	}

	@Override
	public BikePower.Data getBikePowerData() {
		synchronized (mustLock) {
			return mustLock.powerProcessor.data;
		}
	}

	@Override
	public BikeTorque.Data getBikeTorqueData() {
		synchronized (mustLock) {
			return mustLock.torqueProcessor.data;
		}
	}

	@Override
	@Nullable
	public BikeTorqueEffectiveness.Data getBikeTorqueEffectivenessData() {
		synchronized (mustLock) {
			return mustLock.torqueEffectivenessProcessor.data;
		}
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		// The base class runs first, so any crank or wheel revolution data it records from this
		// packet is already in place when TorqueProcessor reads getCrankRevsData or
		// getWheelRevsData below.
		super.processPacket(packet);
		
		// Packets of other types stop after the base class; none of the power-meter processors see
		// them.
		if (packet instanceof CPMM_Packet) {
			CPMM_Packet cpmm_packet = (CPMM_Packet) packet;
			
			synchronized (mustLock) {
				// Time comes first because torque, power, pedal balance and energy all take
				// deviceTimeMs as their clock.
				long deviceTimeMs = mustLock.timeProcessor.process(cpmm_packet);
				
				// Torque runs before power on purpose: when the packet has no power field, the
				// torque-derived watts are written into it, so PowerProcessor and PedalProcessor
				// then read that value through getPowerWatts. Torque returns 0 whenever it cannot
				// derive power.
				double torqueDerivedPower = mustLock.torqueProcessor.process(cpmm_packet, deviceTimeMs);
				if (!cpmm_packet.hasPower()) {
					cpmm_packet.setPower(torqueDerivedPower);
				}

				// The integrator total returned here is reused by PedalProcessor, so the balance
				// and contribution data carry the same accumulated figure as the power data.
				double accumulatedEvents = mustLock.powerProcessor.process(cpmm_packet, deviceTimeMs);
				mustLock.pedalProcessor.process(cpmm_packet, accumulatedEvents, deviceTimeMs);
				// The remaining processors do not depend on each other; each returns early and
				// keeps its previous data when its fields are absent.
				mustLock.pedalSmoothnessProcessor.process(cpmm_packet);
				mustLock.torqueEffectivenessProcessor.process(cpmm_packet);
				mustLock.deadSpotProcessor.process(cpmm_packet);
				mustLock.energyProcessor.process(cpmm_packet, deviceTimeMs);
				mustLock.magnitudeProcessor.process(cpmm_packet);
			}
		}
	}

	@Override
	public void removeListener(@NonNull BikeTorqueEffectiveness.Listener listener) {		
		synchronized (mustLock) {
			// Removing a listener that was never added leaves the set unchanged. Callbacks already
			// posted to the handler iterate the live set, so a removed listener is skipped even
			// for updates queued before removal.
			mustLock.torqueEffectivenessProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull BikePedalSmoothness.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalSmoothnessProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull BikeDeadSpotAngles.Listener listener) {
		synchronized (mustLock) {
			mustLock.deadSpotProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull BikeEnergy.Listener listener) {
		synchronized (mustLock) {
			mustLock.energyProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull BikeExtremeMagnitudes.Listener listener) {
		synchronized (mustLock) {
			mustLock.magnitudeProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull BikePedalPowerBalance.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalProcessor.listenersBalance.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull BikePedalPowerContribution.Listener listener) {
		synchronized (mustLock) {
			mustLock.pedalProcessor.listenersContribution.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull BikePower.Listener listener) {
		synchronized (mustLock) {
			mustLock.powerProcessor.listeners.remove(listener);
		}
	}

	@Override
	public void removeListener(@NonNull BikeTorque.Listener listener) {
		synchronized (mustLock) {
			mustLock.torqueProcessor.listeners.remove(listener);
		}
	}
	
	@Override
	protected void clearListeners() {
		// Clears the base class's listeners first, then all nine sets here, including both pedal
		// sets, under the same lock that guards additions.
		super.clearListeners();

		synchronized (mustLock) {
			mustLock.magnitudeProcessor.listeners.clear();
			mustLock.energyProcessor.listeners.clear();
			mustLock.deadSpotProcessor.listeners.clear();
			mustLock.powerProcessor.listeners.clear();
			mustLock.torqueProcessor.listeners.clear();
			mustLock.pedalProcessor.listenersBalance.clear();
			mustLock.pedalProcessor.listenersContribution.clear();
			mustLock.pedalSmoothnessProcessor.listeners.clear();
			mustLock.torqueEffectivenessProcessor.listeners.clear();
		}
	}
	
	@Override
	protected void onAutoZeroDetected() {
		// Only logs the event; no accumulator or processor state is reset here.
		logger.i("onAutoZeroDetected");
	}

	// BEGIN
	// P O W E R
	
	private class PowerProcessor {
		/**
		 * CopyOnWriteArraySet lets the posted Runnable iterate on the handler thread while other
		 * threads add or remove listeners without holding mustLock.
		 */
		final Set<BikePower.Listener> listeners = new CopyOnWriteArraySet<BikePower.Listener>();
		BikePower.Data data;
		/**
		 * Created on the first power packet and kept for the life of the helper, so the
		 * accumulated total spans every packet since then.
		 */
		Integrator integratorWatts;
		void notifyBikePowerData(final @NonNull BikePower.Data data) {
			logger.v("notifyBikePowerData", data);
			// When nobody is listening nothing is posted, but data is still stored for the getter.
			if (listeners.isEmpty()) 
				return;
			// Delivery is asynchronous on the handler; the Data object is captured as final, so
			// each listener gets the snapshot that was current when the update was posted.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikePower.Listener listener : PowerProcessor.this.listeners) {
						listener.onBikePowerData(data);
					}
				}});
		}
		
		/**
		 * Runs for every CPMM packet, using either the device's own power value or the
		 * torque-derived one written into the packet earlier in processPacket.
		 */
		synchronized double process(@NonNull CPMM_Packet cpmm_packet, long deviceTimeMs) {
			double powerWatts = cpmm_packet.getPowerWatts();
			
			// The first reading seeds the integrator with its rate and start time; later readings
			// are registered as rates at their device times, and the integrator turns them into an
			// accumulated total.
			if (integratorWatts == null) {
				integratorWatts = new Integrator(Integrator.RateType.PER_SECOND, powerWatts, deviceTimeMs);
			} else {
				integratorWatts.registerRate(powerWatts, deviceTimeMs);
			}
			
			double accumPower = integratorWatts.getAccumulatedEvents();
			
			data = new BikePowerData(
				cpmm_packet.getTimeMs(), 
				powerWatts, 
				accumPower, 
				deviceTimeMs);
			notifyBikePowerData(data);
			// Registered on every packet, not only the first; the capability type is the same each
			// time.
			registerCapability(Capability.CapabilityType.BikePower);

			// Returned so processPacket can pass the same accumulated total to PedalProcessor.
			return accumPower;
		}
	}

	private class EnergyProcessor {
		final Set<BikeEnergy.Listener> listeners = new CopyOnWriteArraySet<BikeEnergy.Listener>();
		BikeEnergy.Data data;
		CodedValueAccumulator energyAccumulator;
		void notifyBikeEnergyData(final @NonNull BikeEnergy.Data data) {
			logger.v("notifyBikeEnergyData", data);
			if (listeners.isEmpty()) 
				return;
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeEnergy.Listener listener : EnergyProcessor.this.listeners) {
						listener.onBikeEnergyData(data);
					}
				}});
		}
		
		synchronized void process(@NonNull CPMM_Packet cpmm_packet, long deviceTimeMs) {
			// Packets without accumulated energy leave data and the accumulator untouched, so the
			// getter keeps returning the last value.
			if (!cpmm_packet.hasAccumEnergy()) 
				return; // nothing to do yet
			
			int energyValue = cpmm_packet.getAccumEnergyKj();
			// The first energy value seeds the accumulator along with its device time and the
			// 0xFFFF constant; later values are registered against the running state.
			if (energyAccumulator == null) {
				energyAccumulator = new CodedValueAccumulator(energyValue, deviceTimeMs, 0xFFFFL);
			} else {
				energyAccumulator.registerValue(energyValue, deviceTimeMs);
			}
			
			// The accumulator works in the packet's kilojoule units, so the result is wrapped with
			// fromKilojoules. The period comes from the same accumulator so the two values stay
			// paired.
			Energy accumulatedEnergy = Energy.fromKilojoules(energyAccumulator.getAccumulatedValue());
			long accumulationPeriodMs = energyAccumulator.getAccumulationPeriodMs();
			
			data = new BikeEnergyData(
				cpmm_packet.getTimeMs(),
				accumulatedEnergy,
				TimePeriod.fromMs(accumulationPeriodMs));
			notifyBikeEnergyData(data);
			registerCapability(Capability.CapabilityType.BikeEnergy);
		}
	}	
	
	private class MagnitudeProcessor {
		final Set<BikeExtremeMagnitudes.Listener> listeners = new CopyOnWriteArraySet<BikeExtremeMagnitudes.Listener>();
		BikeExtremeMagnitudes.Data data;
		void notifyBikeExtremeMagnitudesData(final @NonNull BikeExtremeMagnitudes.Data data) {
			logger.v("notifyBikeExtremeMagnitudesData", data);
			if (listeners.isEmpty()) 
				return;
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeExtremeMagnitudes.Listener listener : MagnitudeProcessor.this.listeners) {
						listener.onBikeExtremeMagnitudesData(data);
					}
				}});
		}
		
		synchronized void process(@NonNull CPMM_Packet cpmm_packet) {
			final boolean hasExtremeAngleMagnitude = cpmm_packet.hasExtremeAngles();
			final boolean hasExtremeForceMagnitude = cpmm_packet.hasExtremeForceMagnitudes();
			final boolean hasExtremeTorqueMagnitude = cpmm_packet.hasExtremeTorqueMagnitudes();

			// Data is rebuilt only when at least one of the three magnitude groups is present.
			if (!hasExtremeAngleMagnitude && !hasExtremeForceMagnitude && !hasExtremeTorqueMagnitude) 
				return; // nothing to do yet
			
			// All six values are read whatever the flags say; the flags then decide which ones are
			// kept.
			final int extremeAngleMax = cpmm_packet.getExtremeAngleMaxDeg();
			final int extremeAngleMin = cpmm_packet.getExtremeAngleMinDeg();
			final int extremeForceMax = cpmm_packet.getExtremeForceMagnitudeMaxNewtons();
			final int extremeForceMin = cpmm_packet.getExtremeForceMagnitudeMinNewtons();
			final double extremeTorqueMax = cpmm_packet.getExtremeTorqueMagnitudeMaxNm();
			final double extremeTorqueMin = cpmm_packet.getExtremeTorqueMagnitudeMinNm();
			
			// A group the packet lacks becomes null in the data, so listeners can tell an absent
			// group from a zero reading.
			final Angle extremeAngleMagnitudeMax = hasExtremeAngleMagnitude ? Angle.fromDegrees(extremeAngleMax) : null;
			final Angle extremeAngleMagnitudeMin = hasExtremeAngleMagnitude ? Angle.fromDegrees(extremeAngleMin) : null;
			final Force extremeForceMagnitudeMax = hasExtremeForceMagnitude ? Force.fromNewtons(extremeForceMax) : null;
			final Force extremeForceMagnitudeMin = hasExtremeForceMagnitude ? Force.fromNewtons(extremeForceMin) : null;
			final Torque extremeTorqueMagnitudeMax = hasExtremeTorqueMagnitude ? Torque.fromNewtonMeters(extremeTorqueMax) : null;
			final Torque extremeTorqueMagnitudeMin = hasExtremeTorqueMagnitude ? Torque.fromNewtonMeters(extremeTorqueMin) : null;
			
			data = new BikeExtremeMagnitudesData(
				cpmm_packet.getTimeMs(),
				extremeAngleMagnitudeMax,
				extremeAngleMagnitudeMin,
				extremeForceMagnitudeMax,
				extremeForceMagnitudeMin,
				extremeTorqueMagnitudeMax,
				extremeTorqueMagnitudeMin);
			notifyBikeExtremeMagnitudesData(data);
			registerCapability(Capability.CapabilityType.BikeExtremeMagnitudes);
		}
	}
	
	private class DeadSpotProcessor {
		final Set<BikeDeadSpotAngles.Listener> listeners = new CopyOnWriteArraySet<BikeDeadSpotAngles.Listener>();
		BikeDeadSpotAngles.Data data;
		void notifyBikeDeadSpotAnglesData(final @NonNull BikeDeadSpotAngles.Data data) {
			logger.v("notifyBikeDeadSpotAnglesData", data);
			if (listeners.isEmpty()) 
				return;
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeDeadSpotAngles.Listener listener : DeadSpotProcessor.this.listeners) {
						listener.onBikeDeadSpotAnglesData(data);
					}
				}});
		}
		
		synchronized void process(@NonNull CPMM_Packet cpmm_packet) {
			// Top and bottom angles are flagged separately; a packet with only one of them still
			// produces data, with the other angle null.
			final boolean hasDeadSpotAngleTop = cpmm_packet.hasDeadSpotAngleTop();
			final boolean hasDeadSpotAngleBottom = cpmm_packet.hasDeadSpotAngleBottom();

			if (!hasDeadSpotAngleTop && !hasDeadSpotAngleBottom) 
				return; // nothing to do yet
			
			final int topDeadSpotAngleDegrees = cpmm_packet.getDeadSpotAngleTopDegrees();
			final int bottomDeadSpotAngleDegrees = cpmm_packet.getDeadSpotAngleBottomDegrees();
			
			final Angle topDeadSpotAngle = hasDeadSpotAngleTop ? Angle.fromDegrees(topDeadSpotAngleDegrees) : null;
			final Angle bottomDeadSpotAngle = hasDeadSpotAngleBottom ? Angle.fromDegrees(bottomDeadSpotAngleDegrees) : null;
			
			data = new BikeDeadSpotAnglesData(
				cpmm_packet.getTimeMs(),
				topDeadSpotAngle,
				bottomDeadSpotAngle);
			notifyBikeDeadSpotAnglesData(data);
			registerCapability(Capability.CapabilityType.BikeDeadSpotAngles);
		}
	}
	
	/**
	 * Chooses a millisecond clock for the downstream processors and remembers which source it
	 * used. Each tick source gets its own accumulator, so the elapsed time returned is the
	 * accumulated total for that source.
	 */
	private class TimeProcessor {
		final Logger logger = new Logger("CPMM_Helper.TimeProcessor");
		/**
		 * Created lazily from the first packet that carries the matching revolution ticks.
		 */
		CodedTimeAccumulator crankRevsTime;
		CodedTimeAccumulator wheelRevsTime;
		TimeSource timeSrc = null;
		
		/**
		 * -1 marks that no system-time packet has been seen yet; after that it holds the packet
		 * time used as zero.
		 */
		long sysTime0 = -1;
		
		synchronized long process(@NonNull CPMM_Packet cpmm_packet) {
			long packetTimeMs = cpmm_packet.getTimeMs();
			
			long deviceTimeMs;
			TimeSource newTimeSrc;
			
			// Wheel ticks take precedence over crank ticks, and packet time is used only when
			// neither is present.
			if (cpmm_packet.hasWheelRevs()) {
				// Rollover and ticks-per-second are read only from the first wheel packet; later
				// packets' values for these two settings are not consulted again.
				if (wheelRevsTime == null) {
					int wheelRevsTickRolloverMs = cpmm_packet.getWheelRevsTickRolloverMs();
					int wheelRevsTicksPerSecond = cpmm_packet.getWheelRevsTicksPerSecond();
					wheelRevsTime = new CodedTimeAccumulator(wheelRevsTickRolloverMs, wheelRevsTicksPerSecond, 
							"CPM-wheelRevs-pwr");
				}
				wheelRevsTime.add(cpmm_packet.getWheelRevsTicks(), packetTimeMs);
				deviceTimeMs = wheelRevsTime.getAccumDeviceTimeMs();
				newTimeSrc = TimeSource.WHEEL;
				
			} else if (cpmm_packet.hasCrankRevs()) {
				if (crankRevsTime == null) {
					int crankRevsTickRolloverMs = cpmm_packet.getCrankRevsTickRolloverMs();
					int crankRevsTicksPerSecond = cpmm_packet.getCrankRevsTicksPerSecond();
					crankRevsTime = new CodedTimeAccumulator(crankRevsTickRolloverMs, crankRevsTicksPerSecond, 
							"CPM-crankRevs-pwr");
				}
				crankRevsTime.add(cpmm_packet.getCrankRevsTicks(), packetTimeMs);
				deviceTimeMs = crankRevsTime.getAccumDeviceTimeMs();
				newTimeSrc = TimeSource.CRANK;
				
			} else {
				// System time is relative to the first such packet: a first packet at 5000 ms sets
				// sysTime0 to 5000 and yields 0, and a later one at 6200 ms yields 1200.
				if (sysTime0 == -1)
					sysTime0 = packetTimeMs;
				deviceTimeMs = packetTimeMs - sysTime0;
				newTimeSrc = TimeSource.SYSTEM;
			}
			
			// The first choice is logged at verbose level; a later change is logged as an error,
			// but the new source is still adopted and its own accumulator's time returned.
			if ((timeSrc == null) || (timeSrc == newTimeSrc)) {
				if (timeSrc == null) {
					logger.v("process using time source", newTimeSrc);
				}
			} else {
				logger.e("process time source changed from", timeSrc, "to", newTimeSrc);
			}
			
			timeSrc = newTimeSrc;
			return deviceTimeMs;
		}
	}	
	
	/**
	 * Records which branch of TimeProcessor.process produced the last device time, so a switch
	 * between sources can be detected.
	 */
	private enum TimeSource {
		WHEEL,
		CRANK,
		SYSTEM
	}
	
	// END
	// P O W E R
	
	// BEGIN
	// P E D A L S
	
	private class PedalProcessor {
		/**
		 * Balance and contribution have separate listener sets and separate latest data, but are
		 * filled by the same process call.
		 */
		final Set<BikePedalPowerBalance.Listener> listenersBalance = new CopyOnWriteArraySet<BikePedalPowerBalance.Listener>();
		final Set<BikePedalPowerContribution.Listener> listenersContribution = new CopyOnWriteArraySet<BikePedalPowerContribution.Listener>();
		
		BikePedalPowerBalance.Data dataBalance;
		BikePedalPowerContribution.Data dataContribution;

		void notifyBikePedalPowerBalanceData(final @NonNull BikePedalPowerBalance.Data data) {
			logger.v("notifyBikePedalPowerBalanceData", data);
			if (listenersBalance.isEmpty()) 
				return;
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikePedalPowerBalance.Listener listener : PedalProcessor.this.listenersBalance) {
						listener.onBikePedalPowerBalanceData(data);
					}
				}});
		}

		void notifyBikePedalPowerContributionData(final @NonNull BikePedalPowerContribution.Data data) {
			logger.v("notifyBikePedalPowerContributionData", data);
			if (listenersContribution.isEmpty()) 
				return;
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikePedalPowerContribution.Listener listener : PedalProcessor.this.listenersContribution) {
						listener.onBikePedalPowerContributionData(data);
					}
				}});
		}
		
		synchronized void process(@NonNull CPMM_Packet cpmm_packet, double accumulatedEvents, long deviceTimeMs) {
			// Without a balance field neither balance nor contribution data changes.
			if (!cpmm_packet.hasPedalPowerBalance()) {
				return; // nothing to do yet
			}

			// This is the packet's power after processPacket may have replaced a missing value
			// with torque-derived watts.
			double powerWatts = cpmm_packet.getPowerWatts();
			long timeMs = cpmm_packet.getTimeMs();
			float pedalPowerBalancePercent = cpmm_packet.getPedalPowerBalancePercent();
			
			// deviceTimeMs is passed in the position BikePowerData uses for the accumulated-event
			// period, matching what PowerProcessor stores.
			dataBalance = new BikePedalPowerBalanceData(timeMs, powerWatts, accumulatedEvents, deviceTimeMs, pedalPowerBalancePercent);
			notifyBikePedalPowerBalanceData(dataBalance);
			registerCapability(Capability.CapabilityType.BikePedalPowerBalance);
			
			// Contribution is published only when the balance is known to refer to the left pedal,
			// since the split below assumes the percent is the left share.
			if (!cpmm_packet.isPowerBalanceKnownLeft()) {
				return; // no way to know how much power each side contributes
			}

			dataContribution = new BikePedalPowerContributionData(timeMs, powerWatts, accumulatedEvents, deviceTimeMs, pedalPowerBalancePercent);
			notifyBikePedalPowerContributionData(dataContribution);
			registerCapability(Capability.CapabilityType.BikePedalPowerContribution);
		}
	}
	
	private class PedalSmoothnessProcessor {
		final Set<BikePedalSmoothness.Listener> listeners = new CopyOnWriteArraySet<BikePedalSmoothness.Listener>();
		BikePedalSmoothness.Data data;
		void notifyBikePedalSmoothnessData(final @NonNull BikePedalSmoothness.Data data) {
			logger.v("notifyBikePedalSmoothnessData", data);
			if (listeners.isEmpty()) 
				return;
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikePedalSmoothness.Listener listener : PedalSmoothnessProcessor.this.listeners) {
						listener.onBikePedalSmoothnessData(data);
					}
				}});
		}
		
		/**
		 * Smoothness is stored in one of two shapes depending on whether the device reports a
		 * combined value or separate left and right values.
		 */
		synchronized void process(@NonNull CPMM_Packet cpmm_packet) {
			if (!cpmm_packet.hasPedalSmoothness()) {
				return; // nothing to do yet
			}
			
			long packetTimeMs = cpmm_packet.getTimeMs();
			// -1 fills the values that the chosen shape does not use: left and right for a
			// combined system, combined for a split one.
			if (cpmm_packet.isPedalSmoothnessCombinedSystem()) {
				data = new BikePedalSmoothnessData(packetTimeMs, true, 
						cpmm_packet.getPedalSmoothnessCombined(), -1, -1);
			} else {
				data = new BikePedalSmoothnessData(packetTimeMs, false, 
						-1, cpmm_packet.getPedalSmoothnessLeft(), cpmm_packet.getPedalSmoothnessRight());
			}
			// Unlike most processors here, the capability is registered before listeners are
			// notified.
			registerCapability(Capability.CapabilityType.BikePedalSmoothness);
			notifyBikePedalSmoothnessData(data);
		}
	}

	private class TorqueEffectivenessProcessor {
		final Set<BikeTorqueEffectiveness.Listener> listeners = new CopyOnWriteArraySet<BikeTorqueEffectiveness.Listener>();
		BikeTorqueEffectiveness.Data data;
		void notifyBikeTorqueEffectivenessData(final @NonNull BikeTorqueEffectiveness.Data data) {
			logger.v("notifyBikeTorqueEffectivenessData", data);
			if (listeners.isEmpty()) 
				return;
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeTorqueEffectiveness.Listener listener : TorqueEffectivenessProcessor.this.listeners) {
						listener.onBikeTorqueEffectivenessData(data);
					}
				}});
		}
		
		synchronized void process(@NonNull CPMM_Packet cpmm_packet) {
			// Packets without torque effectiveness leave the previous data in place.
			if (!cpmm_packet.hasTorqueEffectiveness()) {
				return; // nothing to do yet
			}
			
			long packetTimeMs = cpmm_packet.getTimeMs();
			data = new BikeTorqueEffectivenessData(packetTimeMs, 
					cpmm_packet.getTorqueEffectivenessLeft(), 
					cpmm_packet.getTorqueEffectivenessRight());
			registerCapability(Capability.CapabilityType.BikeTorqueEffectiveness);
			notifyBikeTorqueEffectivenessData(data);
		}
	}
	
	// END
	// P E D A L S
	
	// BEGIN
	// T O R Q U E
	
	private class TorqueProcessor {
		/**
		 * A separately tagged logger, so torque errors can be told apart from the helper's other
		 * messages.
		 */
		final Logger logger = new Logger("CPMM_Helper.TorqueProcessor");
		final Set<BikeTorque.Listener> listeners = new CopyOnWriteArraySet<BikeTorque.Listener>();
		/**
		 * Holds accumulated torque in the packet's 1/32 Nm units; values are divided by 32.0 only
		 * when converted to Nm.
		 */
		CodedValueAccumulator torqueAccumulator_1_32Nm;
		BikeTorque.Data data;
		/**
		 * -1 means no revolution count has been seen. One field serves whichever source, crank or
		 * wheel, each packet reports.
		 */
		long lastRevs = -1;
		
		void notifyBikeTorqueData(final @NonNull BikeTorque.Data data) {
			logger.v("notifyBikeTorqueData", data);
			if (listeners.isEmpty()) 
				return;
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (BikeTorque.Listener listener : TorqueProcessor.this.listeners) {
						listener.onBikeTorqueData(data);
					}
				}});
		}
		
		synchronized double process(@NonNull CPMM_Packet cpmm_packet, long deviceTimeMs) {
			// Returns 0 rather than a power value when the packet has no accumulated torque;
			// processPacket then writes 0 as the packet's power if the packet had none.
			if (!cpmm_packet.hasAccumTorque()) {
				return 0; // nothing to do yet
			}
			
			final TorqueSource torqueSource = cpmm_packet.getAccumTorqueSource();
			final int torqueValue_1_32nm = cpmm_packet.getAccumTorque_1_32Nm();
			
			// The torque value is registered before the revolution source is checked, so the
			// accumulator advances even on packets that later return 0.
			if (torqueAccumulator_1_32Nm == null) {
				torqueAccumulator_1_32Nm = new CodedValueAccumulator(torqueValue_1_32nm, deviceTimeMs, 0xFFFFL); 
			} else {
				torqueAccumulator_1_32Nm.registerValue(torqueValue_1_32nm, deviceTimeMs);
			}
			
			final long revs;
			final double angularSpeedRadPerSec;
			// The revolution source named in the packet decides whether crank or wheel revolution
			// data from the base class supplies the revolution count and angular speed.
			if (torqueSource.isCrank()) {
				CrankRevs.Data crankRevsData = getCrankRevsData();
				// If the base class has no crank data yet, the packet yields 0 W and neither data
				// nor lastRevs is updated.
				if (crankRevsData == null) {
					logger.e("process torqueSource is crank, but no crank revs data found");
					return 0;
				}
				final long accumulatedCrankRevs = crankRevsData.getAccumulatedCrankRevs(); 
				// On the first counted packet there is no earlier count, so revs is 0, and torque
				// per revolution and derived power are both 0 until the next packet.
				if (lastRevs >= 0) {
					revs = accumulatedCrankRevs - lastRevs;
				} else {
					revs = 0; 
				}
				// Stored after the difference is taken, so each packet measures the revolutions
				// since the previous one.
				lastRevs = accumulatedCrankRevs;
				angularSpeedRadPerSec = crankRevsData.getCrankSpeed().asRadPerSec();
				
			} else if (torqueSource.isWheel()) {
				WheelRevs.Data wheelRevsData = getWheelRevsData();
				if (wheelRevsData == null) {
					logger.e("process torqueSource is wheel, but no wheel revs data found");
					return 0;
				}
				final long accumulatedWheelRevs = wheelRevsData.getAccumulatedWheelRevs(); 
				if (lastRevs >= 0) {
					revs = accumulatedWheelRevs - lastRevs;
				} else {
					revs = 0; 
				}
				lastRevs = accumulatedWheelRevs;
				angularSpeedRadPerSec = wheelRevsData.getWheelSpeed().asRadPerSec();
				
			} else {
				logger.e("process unexpected torqueSource", torqueSource);
				return 0; // nothing to do
				
			}

			final double torqueRevNm; // torque of the last revolution(s) (accum torque delta divided by number of revs)
			if (revs > 0) {
				// Example: a torque delta of 640 units over 2 revolutions gives 640 / 32.0 = 20
				// Nm, then 20 / 2 = 10 Nm per revolution. With no new revolutions, torque is 0
				// rather than a division by zero.
				torqueRevNm = torqueAccumulator_1_32Nm.getLastDelta() / 32.0 / revs;
			} else {
				torqueRevNm = 0;
			}
			
			// Use the last revs angular speed and last (known) torque to derive last instant power
			final Long timeMs = cpmm_packet.getTimeMs();
			// Uses the angular speed reported by the revolution source together with the
			// per-revolution torque; this value becomes both the data's power and the method's
			// return.
			final double lastWatts = Power.fromTorqueNm_RadPerSec(torqueRevNm, angularSpeedRadPerSec);
			// The accumulated total is also in 1/32 Nm, so 3200 units become 100.0 Nm.
			final double accumulatedTorqueNm = torqueAccumulator_1_32Nm.getAccumulatedValue()/32.0;
			final long accumulationPeriodMs = torqueAccumulator_1_32Nm.getAccumulationPeriodMs();
			
			data = new BikeTorqueData(timeMs, lastWatts, torqueRevNm, angularSpeedRadPerSec, 
					accumulatedTorqueNm, accumulationPeriodMs, torqueSource);
			notifyBikeTorqueData(data);
			registerCapability(Capability.CapabilityType.BikeTorque);
			// Returned so processPacket can use it as the packet's power when the packet carries
			// none.
			return lastWatts;
		}
	}

	// END
	// T O R Q U E
	
	private static class BikeTorqueData	extends CapabilityData implements BikeTorque.Data {
		/**
		 * Plain doubles in fixed units (W, Nm, rad/s, ms). The getters either return them directly
		 * or wrap them in unit types on each call.
		 */
		private final double powerWatts; 
		private final double torqueNm; 
		private final double angularSpeedRadPerSec; 
		private final double accumTorqueNm; 
		private final long accumPeriodMs; 
		@NonNull private final TorqueSource torqueSource;
		/**
		 * Stores every value as given; it does no unit conversion of its own.
		 */
		public BikeTorqueData(long timeMs, 
				double powerWatts, 
				double torqueNm, 
				double angularSpeedRadPerSec, 
				double accumTorqueNm,
				long accumPeriodMs,
				@NonNull TorqueSource torqueSource) {
			super(timeMs);
			this.powerWatts = powerWatts;
			this.torqueNm = torqueNm;
			this.angularSpeedRadPerSec = angularSpeedRadPerSec;
			this.accumTorqueNm = accumTorqueNm;
			this.accumPeriodMs = accumPeriodMs;
			this.torqueSource = torqueSource;
		}
		@Override @NonNull
		public Torque getAccumulatedTorque() {
			return Torque.fromNewtonMeters(accumTorqueNm);
		}
		@Override
		public double getAccumulatedTorqueNm() {
			return accumTorqueNm;
		}
		@Override @NonNull
		public TimePeriod getAccumulatedTorquePeriod() {
			return TimePeriod.fromMs(accumPeriodMs);
		}
		@Override
		public long getAccumulatedTorquePeriodMs() {
			return accumPeriodMs;
		}
		@Override @NonNull
		public AngularSpeed getAngularSpeed() {
			return AngularSpeed.fromRadPerSec(angularSpeedRadPerSec);
		}
		@Override
		public double getAngularSpeedRadPerSec() {
			return angularSpeedRadPerSec;
		}
		@Override @NonNull
		public Power getPower() {
			return Power.fromWatts(powerWatts);
		}
		@Override
		public double getPowerWatts() {
			return powerWatts;
		}
		@Override @NonNull
		public Torque getTorque() {
			return Torque.fromNewtonMeters(torqueNm);
		}
		@Override
		public double getTorqueNm() {
			return torqueNm;
		}
		@Override @NonNull
		public TorqueSource getTorqueSource() {
			return torqueSource;
		}
		@Override
		public String toString() {
			// Formats all six values, with their units written into the text, for the verbose
			// logging in notifyBikeTorqueData.
			return "BikeTorqueData [" + powerWatts + "W " + torqueNm + "Nm " + angularSpeedRadPerSec
					+ "rad/sec " + accumTorqueNm + "Nm (accum) " + accumPeriodMs + "ms (accum) " + torqueSource + "]";
		}
	}
	
	/**
	 * Adds the balance percent to the power fields inherited from BikePowerData, so a balance
	 * update also carries power, accumulated events and period.
	 */
	private static class BikePedalPowerBalanceData extends BikePowerData implements BikePedalPowerBalance.Data {
		private final float pedalPowerBalancePercent;
		public BikePedalPowerBalanceData(long timeMs, double powerWatts, double accumulatedEvents, long accumulatedEventPeriodMs, float pedalPowerBalancePercent) {
			super(timeMs, powerWatts, accumulatedEvents, accumulatedEventPeriodMs);
			this.pedalPowerBalancePercent = pedalPowerBalancePercent;
		}
		@Override
		public float getPedalPowerBalancePercent() {
			return pedalPowerBalancePercent;
		}
		@Override
		public String toString() {
			// Prints only percent, power and time; the accumulated fields inherited from
			// BikePowerData are left out.
			return "BikePedalPowerBalanceData [" + pedalPowerBalancePercent + "% " + getPowerWatts() + "W " + getTimeMs() + "]";
		}
	}
	
	/**
	 * Every percent field is always set; the one not used by the current shape holds -1, so
	 * callers must check isCombinedSystem before trusting a value.
	 */
	private static class BikePedalSmoothnessData extends CapabilityData implements BikePedalSmoothness.Data {
		private final boolean isCombinedSystem;
		private final float smoothnessCombinedPercent;
		private final float smoothnessLeftPercent;
		private final float smoothnessRightPercent;
		public BikePedalSmoothnessData(long timeMs, 
				boolean isCombinedSystem,
				float smoothnessCombinedPercent, 
				float smoothnessLeftPercent, 
				float smoothnessRightPercent) {
			super(timeMs);
			this.isCombinedSystem = isCombinedSystem;
			this.smoothnessCombinedPercent = smoothnessCombinedPercent;
			this.smoothnessLeftPercent = smoothnessLeftPercent;
			this.smoothnessRightPercent = smoothnessRightPercent;
		}
		@Override
		public float getPedalSmoothnessCombinedPercent() {
			return smoothnessCombinedPercent;
		}
		@Override
		public float getPedalSmoothnessLeftPercent() {
			return smoothnessLeftPercent;
		}
		@Override
		public float getPedalSmoothnessRightPercent() {
			return smoothnessRightPercent;
		}
		@Override
		public boolean isCombinedSystem() {
			return isCombinedSystem;
		}
		@Override
		public String toString() {
			return "BikePedalSmoothnessData [isCombined=" + isCombinedSystem 
					+ " combined=" + smoothnessCombinedPercent + "% " 
					+ "left=" + smoothnessLeftPercent + "% " 
					+ "right=" + smoothnessRightPercent + "%]";
		}
	}

	/**
	 * A plain snapshot of the left and right percentages reported by the packet; no arithmetic is
	 * done on them.
	 */
	private static class BikeTorqueEffectivenessData extends CapabilityData implements BikeTorqueEffectiveness.Data {
		private final float leftPercent;
		private final float rightPercent;
		private BikeTorqueEffectivenessData(long timeMs, float leftPercent, float rightPercent) {
			super(timeMs);
			this.leftPercent = leftPercent;
			this.rightPercent = rightPercent;
		}
		@Override
		public float getTorqueEffectivenessLeftPercent() {
			return leftPercent;
		}
		@Override
		public float getTorqueEffectivenessRightPercent() {
			return rightPercent;
		}
		@Override
		public String toString() {
			return "BikeTorqueEffectivenessData [" + " left=" + leftPercent + "% " + "right=" + rightPercent + "%]";
		}
	}

	/**
	 * Treats the stored balance percent as the left share and derives the right share from it. It
	 * is only built once PedalProcessor has confirmed the balance refers to the left pedal.
	 */
	private static class BikePedalPowerContributionData extends BikePedalPowerBalanceData implements BikePedalPowerContribution.Data {
		public BikePedalPowerContributionData(long timeMs, double powerWatts, double accumulatedEvents, long accumulatedEventPeriodMs, float pedalPowerBalancePercent) {
			super(timeMs, powerWatts, accumulatedEvents, accumulatedEventPeriodMs, pedalPowerBalancePercent);
		}
		@NonNull @Override
		public Power getLeftPedalPowerContribution() {
			// Example: 250 W with a 52% balance gives 250 * 52 / 100 = 130 W on the left.
			return Power.fromWatts(getPowerWatts() * getPedalPowerBalancePercent() / 100.0);
		}
		@Override
		public float getLeftPedalPowerContributionPercent() {
			return getPedalPowerBalancePercent();
		}
		@NonNull @Override
		public Power getRightPedalPowerContribution() {
			// Same example: 250 * (100 - 52) / 100 = 120 W on the right, so the two sides always
			// add up to the total power.
			return Power.fromWatts(getPowerWatts() * (100.0 - getPedalPowerBalancePercent()) / 100.0);
		}
		@Override
		public float getRightPedalPowerContributionPercent() {
			// With 52% on the left this returns 48%; the two percentages always sum to 100.
			return 100.0f - getPedalPowerBalancePercent();
		}
		@Override
		public String toString() {
			return "BikePedalPowerContributionData [left=" + getLeftPedalPowerContribution() 
					+ " " + getLeftPedalPowerContributionPercent() + "% right=" + getRightPedalPowerContribution() 
					+ " " + getRightPedalPowerContributionPercent() + "% " + getPowerWatts() + "W " + getTimeMs() + "]";
		}
	}
	
	/**
	 * Each field is null when its group was absent from the packet. Max and min of one group are
	 * always both null or both set, because MagnitudeProcessor sets them from the same flag.
	 */
	private static class BikeExtremeMagnitudesData extends CapabilityData implements BikeExtremeMagnitudes.Data {
		@Nullable private final Angle extremeAngleMagnitudeMax;
		@Nullable private final Angle extremeAngleMagnitudeMin;
		@Nullable private final Force extremeForceMagnitudeMax;
		@Nullable private final Force extremeForceMagnitudeMin;
		@Nullable private final Torque extremeTorqueMagnitudeMax;
		@Nullable private final Torque extremeTorqueMagnitudeMin;
		public BikeExtremeMagnitudesData(long timeMs, 
				@Nullable Angle extremeAngleMagnitudeMax,
				@Nullable Angle extremeAngleMagnitudeMin,
				@Nullable Force extremeForceMagnitudeMax,
				@Nullable Force extremeForceMagnitudeMin,
				@Nullable Torque extremeTorqueMagnitudeMax,
				@Nullable Torque extremeTorqueMagnitudeMin) {
			super(timeMs);
			this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
			this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
			this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
			this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
			this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
			this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
		}
		@Nullable @Override
		public Angle getExtremeAngleMagnitudeMax() {
			return extremeAngleMagnitudeMax;
		}
		@Nullable @Override
		public Angle getExtremeAngleMagnitudeMin() {
			return extremeAngleMagnitudeMin;
		}
		@Nullable @Override
		public Force getExtremeForceMagnitudeMax() {
			return extremeForceMagnitudeMax;
		}
		@Nullable @Override
		public Force getExtremeForceMagnitudeMin() {
			return extremeForceMagnitudeMin;
		}
		@Nullable @Override
		public Torque getExtremeTorqueMagnitudeMax() {
			return extremeTorqueMagnitudeMax;
		}
		@Nullable @Override
		public Torque getExtremeTorqueMagnitudeMin() {
			return extremeTorqueMagnitudeMin;
		}
		@Override
		public String toString() {
			return "Data [extremeAngleMagnitudeMax=" + extremeAngleMagnitudeMax + ", extremeAngleMagnitudeMin="
					+ extremeAngleMagnitudeMin + ", extremeForceMagnitudeMax=" + extremeForceMagnitudeMax
					+ ", extremeForceMagnitudeMin=" + extremeForceMagnitudeMin + ", extremeTorqueMagnitudeMax="
					+ extremeTorqueMagnitudeMax + ", extremeTorqueMagnitudeMin=" + extremeTorqueMagnitudeMin + "]";
		}
	}
	
	/**
	 * Pairs the accumulated energy with the span over which it was accumulated; both come from the
	 * same accumulator in EnergyProcessor.
	 */
	private static class BikeEnergyData extends CapabilityData implements BikeEnergy.Data {
		@NonNull private final Energy accumulatedEnergy;
		@NonNull private final TimePeriod accumulatedEnergyPeriod;
		public BikeEnergyData(long timeMs, 
				@NonNull Energy accumulatedEnergy,
				@NonNull TimePeriod accumulatedEnergyPeriod) {
			super(timeMs);
			this.accumulatedEnergy = accumulatedEnergy;
			this.accumulatedEnergyPeriod = accumulatedEnergyPeriod;
		}
		@NonNull @Override
		public Energy getAccumulatedEnergy() {
			return accumulatedEnergy;
		}
		@NonNull @Override
		public TimePeriod getAccumulatedEnergyPeriod() {
			return accumulatedEnergyPeriod;
		}
		@Override
		public String toString() {
			// Only the energy is printed; the accumulation period is not part of the text.
			return "BikeEnergy.Data [accumulatedEnergy=" + accumulatedEnergy + "]";
		}
	}
	
	/**
	 * Either angle may be null when the packet reports only the other one.
	 */
	private static class BikeDeadSpotAnglesData extends CapabilityData implements BikeDeadSpotAngles.Data {
		@Nullable private final Angle topDeadSpotAngle;
		@Nullable private final Angle bottomDeadSpotAngle;
		
		public BikeDeadSpotAnglesData(long timeMs, 
				@Nullable Angle topDeadSpotAngle,
				@Nullable Angle bottomDeadSpotAngle) {
			super(timeMs);
			this.topDeadSpotAngle = topDeadSpotAngle;
			this.bottomDeadSpotAngle = bottomDeadSpotAngle;
		}
		@Nullable @Override
		public Angle getBottomDeadSpotAngle() {
			return bottomDeadSpotAngle;
		}
		@Nullable @Override
		public Angle getTopDeadSpotAngle() {
			return topDeadSpotAngle;
		}
		@Override
		public String toString() {
			return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle="
					+ bottomDeadSpotAngle + "]";
		}
	}
	
	/**
	 * Created once per helper, so each processor and its accumulators persist across packets.
	 * Processor process methods also synchronize on the processor itself, so the lock order is
	 * always mustLock first, then the processor.
	 */
	private class MustLock {
		@NonNull final TorqueProcessor torqueProcessor = new TorqueProcessor();
		@NonNull final PedalProcessor pedalProcessor = new PedalProcessor();
		@NonNull final TimeProcessor timeProcessor = new TimeProcessor();
		@NonNull final PowerProcessor powerProcessor = new PowerProcessor();
		@NonNull final EnergyProcessor energyProcessor = new EnergyProcessor();
		@NonNull final DeadSpotProcessor deadSpotProcessor = new DeadSpotProcessor();
		@NonNull final MagnitudeProcessor magnitudeProcessor = new MagnitudeProcessor();
		@NonNull final PedalSmoothnessProcessor pedalSmoothnessProcessor = new PedalSmoothnessProcessor();
		@NonNull final TorqueEffectivenessProcessor torqueEffectivenessProcessor = new TorqueEffectivenessProcessor();
	}
}
