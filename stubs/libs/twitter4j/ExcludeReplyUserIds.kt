// Stand-in for StatusUpdate.setExcludeReplyUserIds of later twitter4j versions, which the served 4.0.7 lacks:
// the ids are kept for the next status update sent from this thread (see AlternativeHttpClientImpl).
package twitter4j

fun StatusUpdate.setExcludeReplyUserIds(vararg ids: Long) = AlternativeHttpClientImpl.PENDING_EXCLUSIONS.set(ids)
