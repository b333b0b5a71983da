// Part of the small working replacement of expo-notifications (the library that the app adds to):
// the notification model. A Notification travels in intents, so it is Parcelable.
package expo.modules.notifications.notifications.model

import android.os.Parcel
import android.os.Parcelable
import expo.modules.notifications.notifications.enums.NotificationPriority
import org.json.JSONObject

/**
 * Carries a notification request through a Parcel. It writes the identifier, then the content's
 * title, text, JSON body, category and priority name, then the trigger, and reads them back in
 * that order. Unlike expo-notifications, whose Notification also holds the date it was delivered,
 * this one has no date, and its content keeps only these five fields.
 */
class Notification(val notificationRequest: NotificationRequest) : Parcelable {
  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    val content = notificationRequest.content
    dest.writeString(notificationRequest.identifier)
    dest.writeString(content.title)
    dest.writeString(content.text)
    dest.writeString(content.body?.toString())
    dest.writeString(content.categoryId)
    dest.writeString(content.priority?.name)
    dest.writeParcelable(notificationRequest.trigger, flags)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<Notification> {
      override fun createFromParcel(source: Parcel): Notification {
        val identifier = requireNotNull(source.readString())
        val content = NotificationContent.Builder()
          .setTitle(source.readString())
          .setText(source.readString())
          .setBody(source.readString()?.let(::JSONObject))
          .setCategoryId(source.readString())
          .setPriority(source.readString()?.let(NotificationPriority::valueOf))
          .build()
        @Suppress("DEPRECATION")
        val trigger = source.readParcelable<Parcelable>(Notification::class.java.classLoader)
        return Notification(NotificationRequest(identifier, content, trigger))
      }

      override fun newArray(size: Int) = arrayOfNulls<Notification>(size)
    }
  }
}

/** What to show, under an identifier; the trigger says when (null: now). */
class NotificationRequest(
  val identifier: String,
  val content: NotificationContent,
  val trigger: Parcelable?
)

class NotificationContent private constructor(
  val title: String?,
  val text: String?,
  val body: JSONObject?,
  val categoryId: String?,
  val priority: NotificationPriority?
) {
  class Builder {
    private var title: String? = null
    private var text: String? = null
    private var body: JSONObject? = null
    private var categoryId: String? = null
    private var priority: NotificationPriority? = null

    fun setTitle(title: String?) = apply { this.title = title }

    fun setText(text: String?) = apply { this.text = text }

    fun setBody(body: JSONObject?) = apply { this.body = body }

    fun setCategoryId(categoryId: String?) = apply { this.categoryId = categoryId }

    fun setPriority(priority: NotificationPriority?) = apply { this.priority = priority }

    fun build() = NotificationContent(title, text, body, categoryId, priority)
  }
}

/** How a notification may behave when it is presented; "high" priority outranks the content's. */
class NotificationBehaviorRecord(
  val shouldShowAlert: Boolean,
  val shouldPlaySound: Boolean,
  val shouldSetBadge: Boolean,
  val shouldShowBanner: Boolean,
  val shouldShowList: Boolean,
  val priority: String?
)
