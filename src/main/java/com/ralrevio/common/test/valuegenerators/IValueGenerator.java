/*
 * Test value source: one method maps an x to a simulated y.
 */
package com.ralrevio.common.test.valuegenerators;

/**
 * A simulated value y as a function of x (usually time in ms).
 */
public interface IValueGenerator {

	double get(double x);
}
