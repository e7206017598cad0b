/*
 * Checks that the mail list call stores INBOX mails in Realm and that DataManager's managed query
 * returns them with unread mails before read ones, newer before older within each group. It then
 * checks that a seen flag written later by the mark-as-seen call moves the first mail inside the
 * same live list. The list is never queried again, so every later assertion reads the list's own
 * updates.
 */
package it.soltaria.mobile.legalmail.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.util.MailUtils;

/** The mail list's JSON upserted by the app's call, DataManager's grouped and sorted query, a live list. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest extends AppTest {

    @Test
    public void mailListUpsertGroupedSortedQueryAndLiveList() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        NetworkManager network = NetworkManager.getInstance();
        // Each call blocks on its future for up to 20 seconds, so the Realm query below only runs
        // after the page has been written.
        network.mailList(MARIO, "INBOX", 0, 30, NetworkManager.FilterBy.ALL, NetworkManager.OrderBy.DATE).get(20, TimeUnit.SECONDS);
        // the same page again: an upsert, no duplicates
        network.mailList(MARIO, "INBOX", 0, 30, NetworkManager.FilterBy.ALL, NetworkManager.OrderBy.DATE).get(20, TimeUnit.SECONDS);

        try (Realm realm = Realm.getDefaultInstance()) {
            // (folderId = INBOX and nextFolderId = INBOX) or nextFolderId = INBOX, unread first, newest first
            List<Mail> live = DataManager.getInstance().fetchManagedMails(realm, MARIO, "INBOX", true, true, MailUtils.SortBy.Unseen);
            assertFalse(live.isEmpty());
            int unseen0 = 0;
            for (int i = 0; i < live.size(); i++) {
                Mail mail = live.get(i);
                assertEquals("INBOX", mail.getNextFolderId());
                assertEquals(!mailServer.mail(MARIO, mail.getMailId()).get("seen").getAsBoolean(), !mail.isSeen());
                if (i > 0) {
                    Mail before = live.get(i - 1);
                    // Ordering rule for neighbours: an unread mail may be followed by a read one,
                    // and within the same seen state dates must not increase; unread Jan 5, unread
                    // Jan 3, read Jan 6 passes, while read followed by unread fails.
                    assertTrue(!before.isSeen() && mail.isSeen() || before.isSeen() == mail.isSeen() && !before.getDate().before(mail.getDate()));
                }
                unseen0 += mail.isSeen() ? 0 : 1;
            }
            // At least one unread mail is needed, because the second half marks the first, unread,
            // mail as seen.
            assertTrue(unseen0 > 0);
            int unseen = unseen0, size = live.size();

            // a later write, by the app's mark-as-seen call on its own thread, reaches the live list
            Mail first = realm.copyFromRealm(live.get(0));
            // Counts read mails newer than the first; once seen, it sorts after the remaining
            // unseen - 1 unread mails and these newer read ones, e.g. 3 unread and 2 newer read
            // give index 2 + 2 = 4.
            long newerSeen = live.stream().filter(m -> m.isSeen() && m.getDate().after(first.getDate())).count();
            network.markMailAsSeen(MARIO, Collections.singletonList(first), true).get(20, TimeUnit.SECONDS);
            // The write runs on the call's own thread, so the change reaches this list later and
            // is polled for.
            waitFor("the live list to see the write", () -> live.stream().filter(m -> !m.isSeen()).count() == unseen - 1);
            assertEquals(size, live.size());
            assertEquals(first.getMailId(), live.get((int) (unseen - 1 + newerSeen)).getMailId());
            assertTrue(mailServer.mail(MARIO, first.getMailId()).get("seen").getAsBoolean());
        }
    }
}
