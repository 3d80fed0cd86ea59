/*
 * A thread whose body is the given Task's run method.
 */
package unnamed;

public final class WorkerThread extends Thread {

    public WorkerThread( Task task ) {
        super( task );
    }
}
