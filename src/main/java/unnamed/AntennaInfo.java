/*
 * Holds one antenna's gain, tilt and frequency, fixed at construction, plus model and brand text
 * assigned afterwards.
 */
package unnamed;

public final class AntennaInfo {
	public final double gain;
	public final double tilt;
	public final double frequency;

	public String model;
	public String brand;

	public AntennaInfo(String model, double gain, double tilt, double frequency) {
		this.gain = gain;
		this.tilt = tilt;
		this.frequency = frequency;
		this.model = null;
		this.brand = null;
	}
}
