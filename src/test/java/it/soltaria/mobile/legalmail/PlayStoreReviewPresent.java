package it.soltaria.mobile.legalmail;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: a device with the Play Store, whose in-app review flow completes (Play Core's own fake manager). */
@Implements(ReviewManagerFactory.class)
public class PlayStoreReviewPresent {
    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
