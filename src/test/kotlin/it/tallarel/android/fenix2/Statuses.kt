package it.tallarel.android.fenix2

import twitter4j.Status
import twitter4j.TwitterObjectFactory

/** A twitter4j Status parsed from the JSON that the REST API returns for a tweet. */
fun status(id: Long, text: String, userId: Long = 2, entities: String = "{}", source: String = "web", extra: String = ""): Status =
        TwitterObjectFactory.createStatus("""{"id":$id,"id_str":"$id","full_text":"$text","text":"$text","source":"$source",
            "created_at":"Mon Dec 14 10:00:00 +0000 2026","user":{"id":$userId,"name":"User $userId","screen_name":"user$userId",
            "profile_image_url_https":"https://pbs.twimg.com/u${userId}_normal.jpg","created_at":"Mon Dec 14 10:00:00 +0000 2026"},
            "entities":$entities$extra}""")
