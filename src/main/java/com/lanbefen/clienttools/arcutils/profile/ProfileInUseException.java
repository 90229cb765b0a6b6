/*
 * Exception whose message names the saved jobs that still use a profile.
 */
package com.lanbefen.clienttools.arcutils.profile;

import java.util.Iterator;
import java.util.Set;

public class ProfileInUseException extends Exception {
  ProfileInUseException(Set<String> jobNames) {
    super(constructMsg(jobNames));
  }

  /**
   * Null or empty gives "The profile is in use."; one job is named in quotes; two to four are
   * listed one per line; more than four give the count and the first four in the set's iteration
   * order, e.g. six jobs print "by 6 saved jobs, including:" and four names.
   */
  private static String constructMsg(Set<String> jobNames) {
    StringBuilder sb = new StringBuilder("The profile is in use");
    if (jobNames == null || jobNames.isEmpty()) {
      sb.append(".");
    } else {
      Iterator<String> itr = jobNames.iterator();
      if (jobNames.size() == 1) {
        sb.append(" by saved job '").append(itr.next()).append("'");
      } else {
        if (jobNames.size() <= 4) {
          sb.append(" by the following saved jobs:\n");
          while (itr.hasNext()) {
            sb.append(itr.next()).append("\n");
          }
        } else {
          sb.append(" by ").append(jobNames.size()).append(" saved jobs, including:\n");
          for (int i=0; i<4; i++) { //show first 4
            sb.append(itr.next()).append("\n");
          }        
        }
      }
    }
    return sb.toString();
  }
}
