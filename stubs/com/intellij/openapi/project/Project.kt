// Stand-in for the IDE platform: an open project, its services, and the project manager.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.StateStorage
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import standin.ProjectHost

/**
 * A project opened on a directory ([basePath]); the default project has none. Services are created on first
 * request, once, with a constructor taking (Project) or (Project, CoroutineScope).
 */
class Project internal constructor(val basePath: String?) : Disposable {
  /**
   * Only sets the flag; the scope that service scopes hang from is not cancelled here, whereas the
   * platform cancels a service's scope when its project closes.
   */
  @Volatile
  var isDisposed = false
    private set

  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  internal val host by lazy { ProjectHost(this) }
  private val services = LinkedHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services[serviceClass] as T? ?: createService(serviceClass).also { services[serviceClass] = it }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = synchronized(services) { services[serviceClass] as T? }

  private fun <T : Any> createService(serviceClass: Class<T>): T {
    val constructor = serviceClass.declaredConstructors
      .filter { c -> c.parameterTypes.all { it == Project::class.java || it == CoroutineScope::class.java } }
      .maxBy { it.parameterCount }
    val arguments = constructor.parameterTypes.map {
      if (it == Project::class.java) this else CoroutineScope(SupervisorJob(scope.coroutineContext.job) + Dispatchers.Default)
    }
    @Suppress("UNCHECKED_CAST")
    val service = constructor.apply { isAccessible = true }.newInstance(*arguments.toTypedArray()) as T
    if (service is PersistentStateComponent<*>) StateStorage.load(this, service)
    if (service is Disposable) Disposer.register(this, service)
    return service
  }

  internal fun saveState() = StateStorage.save(this, synchronized(services) { services.values.toList() })

  override fun dispose() {
    isDisposed = true
  }
}

class ProjectManager private constructor() {
  val defaultProject: Project by lazy { Project(null) }
  internal val openProjects = CopyOnWriteArrayList<Project>()

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}

object ProjectUtil {
  /**
   * Only basePath is used here; the platform first tries the directory of a module's content root.
   */
  @JvmStatic
  fun guessProjectDir(project: Project): VirtualFile? = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}

/** Marks what may run while indexes are being built; this host builds none, so everything may. */
interface DumbAware

abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon), DumbAware
