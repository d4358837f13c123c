/*
 * Holds one validation run: start and end times in epoch milliseconds, a success flag and an
 * optional message. An end time of 0 marks a run still in progress, like the placeholder the
 * measurement plugin stores before ValidateThread finishes.
 */
package com.ralnoro.emi.hq.foundation;

/**
 * Helper class for keeping track of validate results in memory.
 */
class ValidateResult
{
    private long startTime;
    private long endTime;
    private boolean success;
    private String message;

    public ValidateResult(long startTime, long endTime, boolean success)
    {
        this(startTime, endTime, success, null);
    }

    public ValidateResult(long startTime, long endTime, boolean success, String message)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.success = success;
        this.message = message;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public boolean getSuccess()
    {
        return success;
    }

    public String getMessage()
    {
        return message;
    }

    public long getDuration()
    {
        // Negative spans are clamped to zero; for example, start 5000 and end 0 gives 0 rather
        // than -5000.
        return Math.max(0, endTime - startTime);
    }

    @Override
    public int hashCode()
    {
        // The hash comes from toString, which uses only success, duration and message, so results
        // that are equal always hash alike.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof ValidateResult) {
          ValidateResult other = (ValidateResult)o;
          boolean equal = (this.startTime == other.startTime);
          equal &= (this.endTime == other.endTime);
          equal &= (this.success == other.success);
          // A null message equals only another null message; a non-null one is compared with
          // equals.
          if (this.message != null) {
             equal &= this.message.equals(other.message);
          }
          else {
              equal &= (other.message == null);
          }
          return equal;
      }
      return false;
    }
    
    @Override
    public String toString()
    {
        long duration = Math.max(0, endTime - startTime);
        if (this.message != null)
            return "ValidateResult[" + success + "," + duration + "," + message + "]";
        else 
            return "ValidateResult[" + success + "," + duration + "]";
    }

}
