/*
 * Models a unit of work as a small state machine that a poller can start repeatedly until it
 * accepts. start either refuses and records why in status, or marks the loader started and working
 * and runs execute2 on the calling thread. A subclass later calls notifyCompletion to clear
 * working and run any completion callbacks. The nested subclasses make start wait for other
 * loaders to be done.
 */
package com.bravario.android.data.loader;

import com.bravario.android.data.model.Session;

import java.util.List;

public abstract class Loader {

    private String defaultStatus = "No Status";

    public String status;
    public boolean failed;

    public List<Runnable> completionCallbacks;

    protected boolean requiresLogin = false;

    protected boolean started = false;

    private boolean working = false;

    protected boolean forceReady = false;

    /**
     * Does the actual work and is called from start after the flags are set; the loader counts as
     * working until notifyCompletion is called.
     */
    protected abstract void execute2();

    public static abstract class PrerequisiteLoader extends Loader {
        Loader prerequisite;

        public PrerequisiteLoader(Loader prerequisite) {
            super();
            this.prerequisite = prerequisite;
        }

        /**
         * While the prerequisite is not done, this returns false and leaves started false, so a
         * caller polling isStarted will try again; a null prerequisite behaves like a plain
         * Loader.
         */
        @Override
        public boolean start() {
            if (prerequisite == null) {
                return super.start();
            } else {
                if (prerequisite.isDone()) {
                    status = "Confirmed Prerequisite Ready";
                    return super.start();
                } else {
                    status = "Waiting on Prerequisite";
                    return false;
                }
            }
        }
    }

    /**
     * Substitutes the default text when no status was set and stores it in status.
     */
    private String resolveStatus() {
        if (status == null) {
            status = defaultStatus;
        }

        return status;
    }

    /**
     * Subclasses reach this login check only after their own checks pass, since they call
     * super.start last.
     */
    public boolean start() {
        if (requiresLogin && !Session.getInstance().isLoggedIn()) {
            status = "Waiting on logged-in session";
            return false;
        } else {
            started = true;
            working = true;
            execute2();
            return true;
        }
    }

    public final void reset() {
        failed = false;
        started = false;
        working = false;
    }

    public final boolean isStarted() {
        return started;
    }

    public final void notifyCompletion() {
        working = false;

        if (completionCallbacks != null) {
            for (Runnable task : completionCallbacks) {
                task.run();
            }
        }
    }

    public final boolean isSatisfied() {
        return forceReady || isDone();
    }

    /**
     * True only after start has run, notifyCompletion has cleared working and nothing has set
     * failed.
     */
    public final boolean isDone() {
        return !working && !failed && started;
    }

    @Override
    public String toString() {
        if (!started) {
            return this.getClass().getSimpleName() + " awaiting trigger with status: " + resolveStatus();
        } else {
            if (failed) {
                return this.getClass().getSimpleName() + " failed with status: " + resolveStatus();
            } else if (working) {
                return this.getClass().getSimpleName() + " is working with status: " + resolveStatus();
            } else {
                return this.getClass().getSimpleName() + " is finalized";
            }
        }
    }


    public static final class GroupLoader extends Loader {

        public GroupLoader(List<Loader> prerequisites) {
            this.children = prerequisites;
        }

        /**
         * Counts the children that are not done; for example, with three children of which one is
         * done, status becomes "Waiting on 2 prerequisites" and false is returned. An empty list
         * counts as finalized and starts at once.
         */
        @Override
        public final boolean start() {
            // Only start if prerequisites are finished
            int numPending = 0;
            boolean finalized = true;
            for (Loader loader : children) {
                if (!loader.isDone()) {
                    finalized = false;
                    numPending++;
                }
            }

            if (finalized) {
                return super.start();
            } else {
                status = "Waiting on " + numPending + " prerequisites";
                return false;
            }
        }

        /**
         * Because this runs inside start, a group whose children are all done is already done when
         * start returns true.
         */
        @Override
        protected final void execute2() {
            // Prerequisites are done; complete immediately
            notifyCompletion();
        }

        List<Loader> children;
    }

}
