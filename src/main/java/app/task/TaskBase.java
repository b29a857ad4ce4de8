/*
 * Package-private base that gives the task types here Promise behaviour.
 */
package app.task;

import tasks.Promise;

abstract class TaskBase extends Promise{
	
}
