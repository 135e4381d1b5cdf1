/*
 * Turns exceptions, tasks and Drive files into single-line strings, with a fixed placeholder when
 * the argument is null.
 */
package debug;

import com.google.android.gms.tasks.Task;

import model.DriveFile;

/** One-line descriptions of exceptions, tasks and Drive files for the log. */
public class ExceptionFormatter {
    public String format(Exception e) {
        if (e == null) {
            return "no exception";
        }
        StringBuilder sb = new StringBuilder();
        Throwable t = e;
        // Walks at most 10 causes, so a cycle cannot loop forever. An exception with one cause
        // gives "A: m1 | caused by B: m2".
        for (int depth = 0; t != null && depth < 10; depth++) {
            if (depth > 0) {
                sb.append(" | caused by ");
            }
            sb.append(t.getClass().getName()).append(": ").append(t.getMessage());
            // A throwable that is its own cause ends the chain here.
            t = t.getCause() == t ? null : t.getCause();
        }
        return sb.toString();
    }

    public String format(Task<?> task) {
        if (task == null) {
            return "no task";
        }
        boolean complete = task.isComplete();
        // Success and the exception are read only once the task is complete, so an unfinished task
        // shows successful=false and exception=none.
        return "Task[complete=" + complete + ", successful=" + (complete && task.isSuccessful())
                + ", cancelled=" + task.isCanceled()
                + ", exception=" + (complete ? format(task.getException()) : "none") + "]";
    }

    public String format(DriveFile file) {
        return file == null ? "no file" : "DriveFile[id=" + file.getId() + ", name=" + file.getName() + "]";
    }
}
