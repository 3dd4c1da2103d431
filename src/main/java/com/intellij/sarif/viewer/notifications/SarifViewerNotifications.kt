/*
 * Shows IDE balloon notifications, at warning or information level, through the notification group
 * looked up by one fixed id. Each call fetches the group anew and notifies the given project,
 * which may be null.
 */
package com.intellij.sarif.viewer.notifications

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import org.jetbrains.annotations.NonNls

object SarifViewerNotifications {
  @NonNls
  private val GROUP_ID = "SarifViewer"

  /**
   * Parser errors use this to report a failed parse.
   */
  fun warn(
    project: Project?,
    @NlsContexts.NotificationTitle title: String,
    @NlsContexts.NotificationContent content: String
  ) = NotificationGroupManager.getInstance()
    .getNotificationGroup(GROUP_ID)
    .createNotification(title, content, NotificationType.WARNING)
    .notify(project)

  fun info(
    project: Project?,
    @NlsContexts.NotificationTitle title: String,
    @NlsContexts.NotificationContent content: String
  ) = NotificationGroupManager.getInstance()
    .getNotificationGroup(GROUP_ID)
    .createNotification(title, content, NotificationType.INFORMATION)
    .notify(project)
}
