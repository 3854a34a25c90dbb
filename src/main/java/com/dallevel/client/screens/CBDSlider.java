package com.dallevel.client.screens;

import java.util.function.IntConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_357;

/**
 * A slider over whole numbers from min to max, showing "label: value" with a suffix, that hands
 * each new value to its consumer.
 */
public class CBDSlider extends class_357 {

	private final String label;
	private final String suffix;
	private final int min;
	private final int max;
	private final IntConsumer onChange;
	private int current;

	public CBDSlider(final int x, final int y, final int width, final int height, final String label,
			final String suffix, final int min, final int max, final int initial, final IntConsumer onChange) {
		super(x, y, width, height, class_2561.method_43470(""),
				(Math.clamp(initial, min, max) - min) / (double) (max - min));
		this.label = label;
		this.suffix = suffix;
		this.min = min;
		this.max = max;
		this.onChange = onChange;
		this.current = Math.clamp(initial, min, max);
		this.method_25346();
	}

	/** The value the slider's position stands for. */
	private int valueAt(final double position) {
		return this.min + (int) Math.round(position * (this.max - this.min));
	}

	@Override
	protected void method_25346() {
		this.method_25355(class_2561.method_43470(this.label + ": " + this.valueAt(this.field_22753) + this.suffix));
	}

	@Override
	protected void method_25344() {
		final int value = this.valueAt(this.field_22753);
		// Only a whole-number change reaches the consumer, so dragging within one step saves nothing.
		if (value != this.current) {
			this.current = value;
			this.onChange.accept(value);
		}
	}
}
