// Stand-in for the IDE platform: inspections and the problems they find.
package com.intellij.codeInspection

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

class InspectionManager(project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): InspectionManager = project.getService(InspectionManager::class.java)
  }
}

class LocalInspectionToolSession(file: PsiFile, priorityRange: TextRange, restrictRange: TextRange, minimumSeverity: HighlightSeverity?)

class ProblemDescriptor internal constructor(val descriptionTemplate: String)

class ProblemsHolder(manager: InspectionManager, file: PsiFile, onTheFly: Boolean) {
  private val problems = ArrayList<ProblemDescriptor>()

  val results: List<ProblemDescriptor> get() = problems

  fun hasResults(): Boolean = problems.isNotEmpty()

  /**
   * Records only the description text, unlike the platform's registerProblem, which also takes the
   * element the problem is on.
   */
  fun registerProblem(description: String) {
    problems += ProblemDescriptor(description)
  }
}
