/*
 * The start of the sample build: Gradle's command-line client and no more. Gradle 2.14.1's build
 * runtime (gradle-api) runs in this JVM; examples/gradle passes Gradle's own arguments.
 */
import org.gradle.StartParameter
import org.gradle.initialization.DefaultCommandLineConverter
import org.gradle.initialization.GradleLauncherFactory
import org.gradle.initialization.ReportedException
import org.gradle.internal.nativeintegration.services.NativeServices
import org.gradle.internal.service.ServiceRegistryBuilder
import org.gradle.internal.service.scopes.GlobalScopeServices
import org.gradle.internal.logging.services.LoggingServiceRegistry

// Gradle 2.14 can't read this machine's Java version ('17').
System.setProperty('java.version', '1.8.0_292')
StartParameter sp = new DefaultCommandLineConverter().convert(args as List, new StartParameter())
NativeServices.initialize(sp.gradleUserHomeDir)
def registry = ServiceRegistryBuilder.builder()
        .parent(LoggingServiceRegistry.newCommandLineProcessLogging())
        .parent(NativeServices.instance)
        .provider(new GlobalScopeServices(false))
        .build()
int exitCode = 0
try {
    registry.get(GradleLauncherFactory).newInstance(sp).run().rethrowFailure()
} catch (ReportedException ignored) {
    // Gradle has reported the failure itself.
    exitCode = 1
}
// Gradle's services leave threads running, so the JVM ends here, as with Gradle's own client.
System.exit(exitCode)
