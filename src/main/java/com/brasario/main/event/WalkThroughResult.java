/*
 * Event carrying one WalkThrough type value, assigned after the empty constructor runs.
 */
package com.brasario.main.event;

import com.brasario.main.view.WalkThrough;

public class WalkThroughResult {

	public WalkThrough.WalkThroughType type;

	public WalkThroughResult() {

	}
}
