#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for, run in generate-sources.

1. Puts each AAR's classes.jar (and libs/*.jar) on the class path by unpacking it into
   target/classes, and writes the library's R class from its R.txt.
2. Compiles src/main/res with Debian's aapt against framework-res.apk, keeping the ids of the
   checked-in com/ixrevia/app5512/R.java through a generated public.xml.
3. Writes Robolectric's test_config.properties, naming the resource apk and the manifest.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
app_r = os.path.join(base, "src/main/java/com/ixrevia/app5512/R.java")
res = os.path.join(base, "src/main/res")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"
# Libraries whose R.java is checked in.
checked_in = {"androidx.recyclerview", "androidx.cardview"}


def read_app_r():
    ids, kind = {}, None
    for line in open(app_r, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static final int (\w+) = (-?\w+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def unpack_aars(app_ids):
    classes = os.path.join(target, "classes")
    gen = os.path.join(target, "generated-sources/r")
    os.makedirs(classes, exist_ok=True)
    shared, next_id = {}, {}
    for aar in sorted(glob.glob(os.path.join(target, "aars/*.aar"))):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or re.match(r"libs/[^/]+\.jar$", name):
                    with zipfile.ZipFile(z.open(name)) as jar:
                        for entry in jar.namelist():
                            if entry.endswith(".class") and not entry.startswith("META-INF/"):
                                jar.extract(entry, classes)
            package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
            rtxt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
        if package in checked_in or not rtxt.strip():
            continue
        types, arrays = {}, None
        for line in rtxt.splitlines():
            parts = line.split(" ", 3)
            if len(parts) < 4:
                continue
            java_type, kind, name, value = parts
            if java_type == "int[]":
                arrays = name
                attrs = []
                types.setdefault("styleable", []).append((name, attrs))
                continue
            if kind == "styleable":
                attr = name[len(arrays) + 1:]
                attrs.append(("android.R.attr." + attr[8:]) if attr.startswith("android_") else ("R.attr." + attr))
                types["styleable"].append((name, value))
                continue
            key = (kind, name)
            if key not in shared:
                # Names the app defines take the app's id; the rest get ids of a package that
                # the resource table does not hold, so looking them up finds nothing.
                next_id[kind] = next_id.get(kind, 0) + 1
                shared[key] = app_ids.get(key, 0x7e000000 | (len(next_id) << 16) | next_id[kind])
            types.setdefault(kind, []).append((name, shared[key]))
        out = ["package %s;" % package, "", "public final class R {"]
        for kind, fields in types.items():
            out.append("    public static final class %s {" % kind)
            for name, value in fields:
                if isinstance(value, list):
                    out.append("        public static final int[] %s = { %s };" % (name, ", ".join(value)))
                else:
                    out.append("        public static final int %s = %s;" % (name, value))
            out.append("    }")
        out.append("}")
        path = os.path.join(gen, package.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("\n".join(out) + "\n")


def defined_resources():
    found = set()
    for path in glob.glob(os.path.join(res, "*/*")):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        if folder == "values":
            text = open(path, encoding="utf-8").read()
            for tag, kind, name in re.findall(r'<(\w+(?:-\w+)?)\s+(?:type="(\w+)"\s+)?name="([^"]+)"', text):
                kind = kind or {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(tag, tag)
                found.add((kind, name.replace(".", "_")))
        else:
            found.add((folder, os.path.basename(path).split(".")[0]))
    return found


def compile_resources(app_ids):
    out_res = os.path.join(target, "res")
    shutil.rmtree(out_res, ignore_errors=True)
    shutil.copytree(res, out_res)
    defined = defined_resources()
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    # Layouts name their views with @+id, which aapt does not count as defined: declare every id.
    lines += ['    <item type="id" name="%s"/>' % n for (k, n) in app_ids if k == "id" and ("id", n) not in defined]
    lines += ['    <public type="%s" name="%s" id="0x%08x"/>' % (k, n, v) for (k, n), v in sorted(app_ids.items())
              if k == "id" or (k, n) in defined]
    lines.append("</resources>")
    with open(os.path.join(out_res, "values/public.xml"), "w") as f:
        f.write("\n".join(lines) + "\n")
    apk = os.path.join(target, "resources.ap_")
    gen_r = os.path.join(target, "aapt-r")
    os.makedirs(gen_r, exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-M", manifest, "-S", out_res, "-I", framework,
                    "-F", apk, "-J", gen_r], check=True)
    return apk


def write_test_config(apk):
    path = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ixrevia.app5512\n"
                % (apk, manifest))


if __name__ == "__main__":
    ids = read_app_r()
    unpack_aars(ids)
    write_test_config(compile_resources(ids))
