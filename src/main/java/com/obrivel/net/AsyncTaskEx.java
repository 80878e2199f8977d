package com.obrivel.net;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground on a worker thread named after the task's tag; each execute is a new run.
 * cancel calls onCancelled at once, while doInBackground may still be running.
 */
public abstract class AsyncTaskEx<Params, Progress, Result>
{
  private final String mTaskTag;

  private FutureTask<Result> mFuture;

  public AsyncTaskEx(String taskTag)
  {
    this.mTaskTag = taskTag;
  }

  protected abstract Result doInBackground(Params... params);

  protected void onCancelled()
  {
  }

  public void execute(final Params... params)
  {
    mFuture = new FutureTask<Result>(new Callable<Result>()
    {
      @Override
      public Result call()
      {
        return doInBackground(params);
      }
    });
    // Each execute replaces mFuture, so cancel reaches only the latest run.
    new Thread(mFuture, mTaskTag).start();
  }

  public boolean cancel(boolean mayInterruptIfRunning)
  {
    // Before any execute mFuture is null and cancel returns false; a run that already finished
    // also returns false, so onCancelled is skipped.
    boolean cancelled = mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    if (cancelled)
    {
      onCancelled();
    }
    return cancelled;
  }
}
