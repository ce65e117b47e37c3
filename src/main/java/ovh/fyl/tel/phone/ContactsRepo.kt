package ovh.fyl.tel.phone

import android.Manifest
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

import ovh.fyl.tel.Perms

/** Contact names through the system's phone lookup. */
class ContactsRepo(private val ctx: Context) {

    /**
     * Without READ_CONTACTS, a blank address or a match, the answer is null; a failing provider
     * counts as no match.
     */
    fun nameFor(address: String): String? {
        if (address.isBlank() || !Perms.has(ctx, Manifest.permission.READ_CONTACTS)) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
        return runCatching {
            ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
    }
}
