/*
 * Abstract unit of work: subclasses implement onExecute, while onStart and onFinish are optional
 * hooks that do nothing by default.
 */
package com.lannedor.cando.common.task;

public abstract class Task {

	public abstract void onExecute();

	public void onFinish() {

	}

	public void onStart() {

	}

}
