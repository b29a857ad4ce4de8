/*
 * Stores per-package play settings as QPackageConfig through a pluggable repository, reached via
 * named Configurators cached in a static map. When the repository holds nothing for a package,
 * reading derives a play mode from the summary's "supports" extra and may save it. Writing stores
 * the config, then invalidates the package in whichever of reader or editor owns its system. The
 * default repository keeps all configs in one preferences file, keyed by package URI and summary
 * id.
 */
package com.solrozo.qcm.managers;

import com.android.quasatro.core.memories.Preferences;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class QPackagePlaySettingsManager {
    public  static  final  String PLAY_SETTING_CONFIGURATOR_NAME_DEFAULT = "default";

    public static final String NAME_SPACE = "qp_play_settings";
    /**
     * Filled lazily by use() and queried by isConfigured.
     */
    static ConcurrentHashMap<String, Configurator> configurators = new ConcurrentHashMap<>();

    /**
     * Returns the stored config; if there is none, one is built from getDefaultMode. With the 0x08
     * flag set, play mode is 0 for exactly 0x08 or when bit 0x01 is clear, otherwise 1, and that
     * config is saved. Without the flag, the mode value itself is used and nothing is saved. For
     * example, "quiz" gives 0x09, so play mode 1 is persisted, while "default,quiz" gives 0 and is
     * not stored. Any exception yields QPackageConfig.defaultOne(), and a null package or
     * repository yields a new config.
     */
    static QPackageConfig getConfig(QPackage qp, ConfigRepository configRepository) {
        if (qp != null && configRepository != null) {
            QPackageConfig config = configRepository.getConfig(qp);
            if (config == null) {
                try {
                    config = new QPackageConfig();
                    int mode = getDefaultMode(qp);
                    if ((mode & 0x08) == 0x08) {
                        config.setPlayMode(mode == 0x08 || (mode & 0x01) != 0x01 ? 0 : 1);
                        // write this config if this mode is not multi access mode
                        apply(qp, config, configRepository);
                    } else
                        config.setPlayMode(Math.abs(mode));
                    return config;
                } catch (Exception ignored) {
                }
            } else
                return config;
            return QPackageConfig.defaultOne();
        } else
            return new QPackageConfig();
    }

    /**
     * "all" returns 0 without the flag. A value not starting with "default" sets 0x01, and a value
     * without a comma adds 0x08. So "default" gives 0x08, "quiz" 0x09, "default,x" 0 and "x,y"
     * 0x01. A null value throws NullPointerException at startsWith, which getConfig catches.
     */
    public static int getDefaultMode(QPackage qp) {
        String supports = qp.getSummary().getStringExtra("supports");
        int mode = 0x00;
        if ("all".equals(supports))
            return 0;
        else if (!supports.startsWith("default")) {
            mode = 1;
        }
        // a single supported mode is flagged with 0x08
        if (!supports.contains(","))
            mode |= 0x08;
        return mode;
    }

    /**
     * Falls back to the caller's default without saving it, unlike the two-argument getConfig.
     */
    static QPackageConfig getConfig(QPackage qp, QPackageConfig defaultPackageConfig, ConfigRepository configRepository) {
        if (qp != null && configRepository != null) {
            QPackageConfig config = configRepository.getConfig(qp);
            if (config == null)
                return defaultPackageConfig;
            else
                return config;
        } else
            return defaultPackageConfig;
    }

    static boolean remove(QPackage qp, ConfigRepository configRepository) {
        if (qp != null && configRepository != null) {
            return configRepository.remove(qp);
        }
        return false;
    }

    /**
     * Loads the effective config, which can itself save a derived default, and writes only when
     * the play mode differs. The return value tells whether a write happened.
     */
    public static boolean apply(QPackage qp, int playMode, ConfigRepository configRepository) {
        QPackageConfig config = getConfig(qp, configRepository);
        if (config.getPlayMode() != playMode) {
            config.setPlayMode(playMode);
            apply(qp, config, configRepository);
            return true;
        }
        return false;
    }

    /**
     * A null package is ignored, and a null config is replaced by a new QPackageConfig before
     * saving. The reader or editor to invalidate is picked by comparing systems by identity.
     */
    static void apply(QPackage qp, QPackageConfig config, ConfigRepository configRepository) {
        if (qp == null)
            return;
        configRepository.putConfig(qp, config == null || configRepository == null ? new QPackageConfig() : config);
        if (qp.getSystem() == QcmMaker.reader().getSystem())
            QcmMaker.reader().invalidate(qp);
        else if (qp.getSystem() == QcmMaker.editor().getSystem())
            QcmMaker.editor().invalidate(qp);
    }

    public static Configurator useDefault() {
        return use(PLAY_SETTING_CONFIGURATOR_NAME_DEFAULT);
    }


    /**
     * Returns null for a null or empty name; otherwise returns the cached Configurator for that
     * name, creating one with the default repository on first use.
     */
    public static Configurator use(String namespace) {
        if (TextUtils.isEmpty(namespace))
            return null;
        Configurator configurator = configurators.get(namespace);
        if (configurator == null) {
            configurator = new Configurator(namespace);
            configurators.put(namespace, configurator);
        }
        return configurator;
    }

    public static boolean isConfigured(String name) {
        return configurators.containsKey(name);
    }

    public interface ConfigRepository {

        QPackageConfig getConfig(QPackage qp);

        int getContentSize();

        boolean remove(QPackage qp);

        void putConfig(QPackage qp, QPackageConfig config);

        /**
         * Every config lands in a single preferences file named "qp_play_settings_default",
         * whatever the Configurator namespace. All configurators using DEFAULT therefore share
         * entries.
         */
        ConfigRepository DEFAULT = new ConfigRepository() {
            @Override
            public QPackageConfig getConfig(QPackage qp) {
                // An empty key is treated as no stored config.
                String name = getPreferenceEntryName(qp);
                if (TextUtils.isEmpty(name))
                    return null;
                return getPreferences().load(name, QPackageConfig.class);
            }


            @Override
            public boolean remove(QPackage qp) {
                String name = getPreferenceEntryName(qp);
                if (TextUtils.isEmpty(name))
                    return false;
                return getPreferences().clear(name);
            }


            @Override
            public void putConfig(QPackage qp, QPackageConfig config) {
                String name = getPreferenceEntryName(qp);
                if (TextUtils.isEmpty(name))
                    return;

                getPreferences().save(name, config);
            }

            @Override
            public int getContentSize() {
                // Counts the entries of the whole file, so hasConfigs is true once any package has
                // a stored config.
                return getPreferences().length();
            }
               // A new Preferences object is created on each call.
               private Preferences getPreferences() {
                return (Preferences) new Preferences(QcmMaker.getInstance2()).getFile(NAME_SPACE + "_" + PLAY_SETTING_CONFIGURATOR_NAME_DEFAULT);
            }
            private String getPreferenceEntryName(QPackage qp) {
                return qp.getUriString() + "@" + qp.getSummary().getId();
            }

        };
    }

    /**
     * Pairs a namespace name with a repository and forwards each call to the static helpers using
     * that repository. The namespace itself never reaches storage.
     */
    public static class Configurator {

        ConfigRepository repository = ConfigRepository.DEFAULT;
        String nameSpace;

        Configurator(String namespace) {
            this.nameSpace = namespace;
        }

        /**
         * Affects all later calls on this instance. With a null repository, hasConfigs and
         * hasConfig return false and the one-argument getConfig returns a new config.
         */
        public Configurator setConfigRepository(ConfigRepository repository) {
            this.repository = repository;
            return this;
        }

        public void apply(QPackage qp, QPackageConfig config) {
            QPackagePlaySettingsManager.apply(qp, config, repository);
        }

        public boolean apply(QPackage qp, int playMode) {
            return QPackagePlaySettingsManager.apply(qp, playMode, repository);
        }

        public boolean remove(QPackage qp) {
            return QPackagePlaySettingsManager.remove(qp, repository);
        }

        public QPackageConfig getConfig(QPackage qp) {
            return QPackagePlaySettingsManager.getConfig(qp, repository);
        }

        public QPackageConfig getConfig(QPackage qp, QPackageConfig defaultConfiguration) {
            return QPackagePlaySettingsManager.getConfig(qp, defaultConfiguration, repository);
        }

        public String getNameSpace() {
            return nameSpace;
        }

        public  boolean hasConfigs(){
            return repository != null && repository.getContentSize() > 0;
        }

        public  boolean hasConfig(QPackage qp){
            return repository != null && repository.getConfig(qp) != null ;
        }


    }
}
