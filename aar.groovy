// Build step (gmavenplus, generate-sources): makes the AAR dependencies usable by Maven and runs Debian's aapt.
// Each AAR is unzipped under target/aar (OneSignal's through the Jetifier first), its classes.jar takes the
// artifact's place on the classpath, and aapt generates R for the app and every AAR package.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import org.apache.maven.artifact.handler.DefaultArtifactHandler

import java.util.jar.JarOutputStream
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true
jar.language = 'java'
def resDirs = [], packages = ['com.landatro.gdprs']

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        def aar = a.file
        if (a.artifactId == 'OneSignal') {
            aar = new File(target, "aar/${a.artifactId}-jetified.aar")
            aar.parentFile.mkdirs()
            Processor.getField('Companion').get(null)
                    .createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, (String) null)
                    .transform2([new FileMapping(a.file, aar)] as Set, true, false)
        }
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                f.bytes = zip.getInputStream(e).bytes
            }
        }
        new File(dir, 'res/values').listFiles()?.each { f ->
            f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new JarOutputStream(new FileOutputStream(classes)).close()
    a.file = classes
    a.artifactHandler = jar
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res').path
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

def r = new File(target, 'generated-sources/r')
r.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', "${project.basedir}/src/main/AndroidManifest.xml", '-I', project.properties['framework.res'],
           '-J', r.path, '-F', "${target}/resources.ap_", '--extra-packages', packages.unique().join(':'),
           '-S', "${project.basedir}/src/main/res"] + resDirs.collectMany { ['-S', it] }
def p = cmd.collect { it.toString() }.execute()
p.consumeProcessOutput(System.out, System.err)
if (p.waitFor() != 0) throw new IllegalStateException('aapt failed')
project.addCompileSourceRoot(r.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=${target}/resources.ap_
android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml
android_custom_package=com.garbetra
"""
