// Stand-in for the IDE platform: notifications, in the groups that plugin.xml declares.
package com.intellij.notification

import com.intellij.openapi.project.Project
import standin.StandInApp

/**
 * Has no IDE_UPDATE type, unlike the platform's NotificationType.
 */
enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification internal constructor(val title: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) = StandInApp.notify(project, this)
}

class NotificationGroup internal constructor() {
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(title, content, type)
}

class NotificationGroupManager private constructor() {
  fun getNotificationGroup(groupId: String): NotificationGroup =
    StandInApp.notificationGroups[groupId] ?: throw IllegalArgumentException("No plugin.xml declares the notification group $groupId")

  companion object {
    private val instance = NotificationGroupManager()

    @JvmStatic
    fun getInstance(): NotificationGroupManager = instance
  }
}
