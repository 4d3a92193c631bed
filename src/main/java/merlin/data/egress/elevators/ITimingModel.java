package merlin.data.egress.elevators;

/**
 * How long an elevator car takes to travel a distance, and to open and close
 * its doors.
 */
public interface ITimingModel {
	/** @return the travel time in seconds over the distance in meters */
	double getTime(double dist);

	/** @return the door open time and the door close time, in seconds */
	double[] getOpenCloseTimes();

	/** A timing model with door open and close times in seconds. */
	public static abstract class AModel implements ITimingModel {
		public final double openDoorTime;
		public final double closeDoorTime;

		protected AModel(double openDoorTime, double closeDoorTime) {
			this.openDoorTime = openDoorTime;
			this.closeDoorTime = closeDoorTime;
		}

		@Override
		public double[] getOpenCloseTimes() {
			return new double[] { openDoorTime, closeDoorTime };
		}
	}

	/** The car travels at a constant speed (m/s). */
	public static class VelModel extends AModel {
		public final double vel;

		public VelModel(double vel, double openDoorTime, double closeDoorTime) {
			super(openDoorTime, closeDoorTime);
			this.vel = vel;
		}

		@Override
		public double getTime(double dist) {
			return dist / vel;
		}
	}

	/** The car accelerates (m/s^2) up to a maximum speed (m/s) and slows down the same way. */
	public static class AccelModel extends AModel {
		public final double accel;
		public final double maxVel;

		public AccelModel(double accel, double maxVel, double openDoorTime, double closeDoorTime) {
			super(openDoorTime, closeDoorTime);
			this.accel = accel;
			this.maxVel = maxVel;
		}

		@Override
		public double getTime(double dist) {
			double accelDist = maxVel * maxVel / (2 * accel);
			if (dist <= 2 * accelDist)
				return 2 * Math.sqrt(dist / accel);
			return 2 * maxVel / accel + (dist - 2 * accelDist) / maxVel;
		}
	}

	/** 1.2 m/s^2 up to 2.54 m/s (500 ft/min), doors open and close in 3.5 s each */
	public static final ITimingModel DEF_MODEL = new AccelModel(1.2, 2.54, 3.5, 3.5);
}
